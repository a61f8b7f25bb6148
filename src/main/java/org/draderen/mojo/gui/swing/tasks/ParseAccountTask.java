/*
 * Reads account data back from a file in the format given by an ExportAccountTask.ExportType and
 * keeps the resulting WOTS for getWots. task() strips HTML wrapper tags and whitespace from the
 * name and checks that the file exists. It then calls the matching deserializer of the wallet
 * service.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;

public class ParseAccountTask extends AbstractGUITask {

    private final String fileName;
    private final ExportAccountTask.ExportType exportType;

    private WOTS wots;

    /**
     * @param fileName The wallet data file name
     * @param exportType The wallet data type
     * @param log The logger
     */
    public ParseAccountTask(final String fileName, final ExportAccountTask.ExportType exportType, Logger log) {
        super("Parsing account data", "Success", "Data successfully parsed !", log);
        this.fileName = fileName;
        this.exportType = exportType;
    }

    @Override
    public boolean skipResultOnSuccess() {
        return true;
    }

    @Override
    public void task() throws Exception {
        log.info("Checking file path");
        if (fileName == null)
            throw new Exception("File name is missing");
        // Removes literal <html> and </html> anywhere in the name, then trims; for example,
        // "<html> /tmp/a.json</html>" becomes "/tmp/a.json".
        final String sanitizedFileName = fileName
                .replace("<html>", "")
                .replace("</html>", "").trim();
        // Logs the cleaned name so the path actually used appears in the task log.
        log.info(sanitizedFileName);
        final Path path = Paths.get(sanitizedFileName);
        if ( ! Files.exists(path)) {
            throw new Exception("File '" + path + "' not found");
        }

        log.info("Calling wallet service");
        final WalletService walletService = GUI.getMojo().getWalletService();

        WOTS wots;
        // Only Json, QRCode and Legacy are readable; TagQRCode falls to default and throws.
        switch (exportType) {
        case Json:
            log.info("Parsing WOTS");
            wots = walletService.deserializeWOTS(path);
            break;
        case QRCode:
            log.info("Parsing WOTS");
            wots = walletService.deserializeQRWOTS(path);
            break;
        case Legacy:
            log.info("Parsing legacy account");
            wots = walletService.deserializeLegacyWOTS(path);
            break;
        default:
            throw new Exception("Unhandled export type " + exportType);
        }

        // The field is assigned only after a successful read, so getWots stays null on any
        // failure.
        this.wots = wots;
    }

    public WOTS getWots() {
        return wots;
    }
}
