package org.draderen.mojo.core.wallet;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Wraps a RandomAccessFile and provides thread safe utility operations. All
 * file operations are synchronized and throw {@code IllegalStateException} if
 * this wallet file is closed.
 */
public class WalletFile implements Closeable {
	private final Path path;
	private RandomAccessFile raf;

	private final Object lock = new Object();

	public WalletFile(Path path) throws FileNotFoundException, IOException {
		// The path is stored in absolute form, so equals, hashCode and roll all work on that form.
		// Mode "rw" creates the file if it does not exist.
		this.path = path.toAbsolutePath();
		raf = new RandomAccessFile(path.toFile(), "rw");
	}

	private void checkRaf() {
		synchronized (lock) {
			if (raf == null)
				throw new IllegalStateException("Wallet file is closed");
		}
	}

	/**
	 * The handle is closed first so the current file can be deleted or moved; if a move or delete
	 * then fails, this file stays closed. A null backupPath deletes it instead of keeping it.
	 * newFile is then moved onto the original path and reopened, so the file pointer starts again
	 * at 0.
	 */
	public void roll(Path newFile, Path backupPath) throws IOException {
		synchronized (lock) {
			checkRaf();
			raf.close();
			raf = null;
			if (backupPath == null)
				Files.delete(path);
			else
				Files.move(path, backupPath);
			Files.move(newFile, path);
			raf = new RandomAccessFile(path.toFile(), "rw");
		}
	}

	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		synchronized (lock) {
			checkRaf();
			return raf.read(buffer, offset, length);
		}
	}

	public int readInt() throws IOException {
		synchronized (lock) {
			checkRaf();
			return raf.readInt();
		}
	}

	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		synchronized (lock) {
			checkRaf();
			raf.write(buffer, offset, length);
		}
	}

	public void writeInt(int i) throws IOException {
		synchronized (lock) {
			checkRaf();
			raf.writeInt(i);
		}
	}

	public long getFilePointer() throws IOException {
		synchronized (lock) {
			checkRaf();
			return raf.getFilePointer();
		}
	}

	/**
	 * The position is an int, so seeks are limited to Integer.MAX_VALUE.
	 */
	public void seek(int position) throws IOException {
		synchronized (lock) {
			checkRaf();
			raf.seek(position);
		}
	}

	public int skipBytes(int n) throws IOException {
		synchronized (lock) {
			checkRaf();
			return raf.skipBytes(n);
		}
	}

	public long length() throws IOException {
		synchronized (lock) {
			checkRaf();
			return raf.length();
		}
	}

	@Override
	public void close() throws IOException {
		synchronized (lock) {
			// Closing twice is a no-op.
			if (raf == null)
				return;

			raf.close();
			raf = null;
		}
	}

	public boolean isClosed() {
		synchronized (lock) {
			return raf == null;
		}
	}

	public Path getPath() {
		return path;
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof WalletFile) {
			WalletFile wf = (WalletFile)o;
			// Equal when the paths match and both files are open or both are closed.
			return path.equals(wf.path) && (raf == null) == (wf.raf == null);
		}
		return false;
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
