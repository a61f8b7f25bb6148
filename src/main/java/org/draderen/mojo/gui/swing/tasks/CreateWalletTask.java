/*
 * Creates a new wallet file after checking its inputs, as a background GUI task. It rejects a
 * missing or existing path, unequal or empty passwords and a non-numeric PBKDF2 count. When a
 * mnemonic is given, it checks the passphrases, validates the mnemonic and derives a deterministic
 * seed. The user must then acknowledge the mnemonic dialog or the task cancels with no wallet
 * created. Both password arrays are zeroed on every exit.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.logging.Logger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.frames.MnemonicFrame;

public class CreateWalletTask extends AbstractGUITask {

	private final String walletName;
	private final char[] password1;
	private final char[] password2;
	private final String pbkdf2IterationString;
	private final String mnemonic;
	private final char[] passphrase1;
	private final char[] passphrase2;
	private final String compression;
	private final Integer expand;
	private final String walletFileName;
	/**
	 * Set when the mnemonic is not acknowledged; skipResultOnSuccess returns it so no success
	 * message appears.
	 */
	private boolean canceled = false;
	private final Window window;
	/**
	 * Set only after walletService.init returns, so it stays null on failure or cancel.
	 */
	private Path walletPath;

	public CreateWalletTask(String walletName, char[] password1, char[] password2, String pbkdf2IterationString,
			String mnemonic, char[] passphrase1, char[] passphrase2, String compression, String walletFileName,
			Integer expand, Window window, Logger log) {
		super("Creating new wallet", "Success", "Wallet successfully created !", log);
		this.walletName = walletName;
		this.password1 = password1;
		this.password2 = password2;
		this.pbkdf2IterationString = pbkdf2IterationString;
		this.mnemonic = mnemonic;
		this.passphrase1 = passphrase1;
		this.passphrase2 = passphrase2;
		this.compression = compression;
		this.expand = expand;
		this.walletFileName = walletFileName;
		this.window = window;
	}

	@Override
	public boolean skipResultOnSuccess() {
		return canceled;
	}

	@Override
	public void task() throws Exception {
		try {
			log.info("Checking wallet path");
			if (walletFileName == null) {
				throw new Exception("Wallet path is missing");
			}
			// Strips HTML wrapping from the name, for example turning "<html>w.dat</html>" into
			// "w.dat", before resolving it to an absolute path.
			String sanitizedWalletFileName = walletFileName.replace("<html>", "").replace("</html>", "");
			log.info(sanitizedWalletFileName);
			Path path = Paths.get(sanitizedWalletFileName).toAbsolutePath();
			if (Files.exists(path)) {
				throw new Exception("File '" + path + "' already exists");
			}

			log.info("Checking password");
			// Equality is checked before emptiness, so two different passwords report a mismatch
			// even if one is empty.
			if (!Arrays.equals(password1, password2)) {
				throw new Exception("Passwords must be identical");
			}
			if (password1.length < 1) {
				throw new Exception("Password cannot be empty");
			}
			log.info("Parsing PBKDF2");
			// A non-numeric count throws NumberFormatException, which fails the task.
			int pbkdf2Iteration = Integer.parseInt(pbkdf2IterationString);
			log.info("PBKDF2 with " + pbkdf2Iteration + " iterations");
			log.info("Calling wallet service");
			WalletService walletService = GUI.getMojo().getWalletService();
			byte[] deterministicSeed;
			if (mnemonic == null) {
				// Without a mnemonic, only the first passphrase is checked; a non-empty one is an
				// error and the seed stays null.
				if (passphrase1 != null && passphrase1.length > 0) {
					throw new Exception("Passphrase without mnemonic");
				}
				deterministicSeed = null;
			} else {
				log.info("Checking passphrase");
				// If the first passphrase is non-empty the two must be equal; if it is null or
				// empty the second must be too, so an empty first and "x" as second fails.
				if (passphrase1 != null && passphrase1.length != 0 ? !Arrays.equals(passphrase1, passphrase2)
						: (passphrase2 != null && passphrase2.length > 0)) {
					throw new Exception("Passphrase must be identical");
				}
				String error = walletService.validateMnemonic(mnemonic);
				if (error != null) {
					throw new Exception("Invalid mnemonic - " + error);
				}
				log.info("Generating deterministic seed");
				deterministicSeed = walletService.deterministicSeed(mnemonic, passphrase1);
			}
			// The dialog comes after seed derivation but before init, so declining leaves no
			// wallet file behind.
			if (mnemonic != null) {
				MnemonicFrame mnemonicFrame = new MnemonicFrame(window, mnemonic,
						passphrase1 != null && passphrase1.length > 0);
				mnemonicFrame.setVisible(true);
				mnemonicFrame.toFront();
				if (!mnemonicFrame.isAcknowledged()) {
					canceled = true;
					return;
				}
			}
			walletService.init(path, walletName, password1, pbkdf2Iteration, deterministicSeed, compression, expand);
			walletPath = path;
		} finally {
			// Runs on every exit, including cancel and exceptions, zeroing both password arrays in
			// place.
			Utils.clear(password1);
			Utils.clear(password2);
		}
	}

	public Path getWalletPath() {
		return walletPath;
	}
}
