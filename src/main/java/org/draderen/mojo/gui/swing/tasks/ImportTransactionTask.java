/*
 * Reads an entire transaction file into memory and passes the bytes to the wallet service's
 * parser, keeping the result for getTransaction. A null name or a trimmed path that does not exist
 * throws before any read.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

import org.draderen.mojo.api.wallet.TransactionModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;

public class ImportTransactionTask extends AbstractGUITask {

    private final String fileName;

    private TransactionModel transaction;

    /**
     * @param fileName The file name
     * @param log The logger
     */
    public ImportTransactionTask(final String fileName, Logger log) {
        super("Loading transaction file", "Success", "Transaction successfully loaded !", log);
        this.fileName = fileName;
    }

    @Override
    public boolean skipResultOnSuccess() {
        // True: no success alert; the caller takes the parsed transaction from getTransaction.
        return true;
    }

    @Override
    public void task() throws Exception {
        log.info("Checking transaction file path");
        if (fileName == null)
            throw new Exception("File path is missing");
        final Path path = Paths.get(fileName.trim());
        if ( ! Files.exists(path)) {
            throw new Exception("File '" + path + "' not found");
        }
        log.info("Reading transaction file");
        // Loads the whole file into one byte array.
        final byte[] raw = Files.readAllBytes(path);

        log.info("Calling wallet service");
        final WalletService walletService = GUI.getMojo().getWalletService();

        log.info("Parsing transaction");
        // If parsing throws, transaction stays null.
        transaction = walletService.parseTransaction(raw);
    }

    public TransactionModel getTransaction() {
        return transaction;
    }
}
