/*
 * Supplies a temporary path, and a backup path for a given file.
 */
package org.draderen.mojo.core.wallet;

import java.nio.file.Path;

public interface WalletFileStrategy {
	public Path getTempPath() throws Exception;
	public Path getBackupPath(Path file) throws Exception;
}
