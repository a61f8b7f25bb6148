package org.draderen.mojo.api.wallet;

import java.nio.file.Path;

/**
 * Where a wallet file is written before it replaces the current one, and where the current one is
 * kept.
 */
public interface WalletFileStrategyModel {

	/**
	 * Writing here first leaves the current file whole if the write fails.
	 */
	public Path getTempPath() throws Exception;

	/**
	 * The backup path of the current file, or null to keep no backup.
	 */
	public Path getBackupPath(Path current) throws Exception;
}
