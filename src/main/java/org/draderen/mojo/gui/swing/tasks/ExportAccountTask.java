/*
 * Writes one wallet entry to a new file in the chosen format through the wallet service. task()
 * trims the path and refuses a file that already exists. It then converts the entry to a WOTS,
 * with or without its secret, and dispatches on the export type. After that it clears the WOTS and
 * checks that the file was actually created. ParseAccountTask reuses ExportType to choose the
 * matching reader.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;

public class ExportAccountTask extends AbstractGUITask {
    
    /**
     * ParseAccountTask reads Json, QRCode and Legacy back; TagQRCode is export-only, and passing
     * it to ParseAccountTask fails with "Unhandled export type".
     */
    public static enum ExportType {
        Json, QRCode, TagQRCode, Legacy;
    }

    private final WalletEntryModel walletEntry;
    private final String exportFilePath;
    private final boolean withSecret;
    private final ExportType exportType;

    /**
     * @param walletEntry The wallet entry to export
     * @param exportFilePath The path of the export file
     * @param withSecret True iff the secret should be included
     * @param exportType The type of export
     * @param log The logger
     */
    public ExportAccountTask(
            final WalletEntryModel walletEntry,
            final String exportFilePath,
            final boolean withSecret,
            final ExportType exportType, Logger log) {
        super("Exporting account", "Success", "Account successfully exported !", log);
        this.walletEntry = walletEntry;
        this.exportFilePath = exportFilePath;
        this.withSecret = withSecret;
        this.exportType = exportType;
    }

    @Override
    public boolean skipResultOnSuccess() {
        // False, so the result alert (see GUITask) is shown after a successful export.
        return false;
    }

    @Override
    public void task() throws Exception {

        log.info("Checking export path");
        // Surrounding whitespace from the text field is dropped before the path is built, so "
        // a.json " names a.json.
        final Path path = Paths.get(exportFilePath.trim());
        // never overwrite an existing file
        if (Files.exists(path)) {
            throw new Exception("File '" + path + "' already exists");
        }

        log.info("Calling wallet service");
        final WalletService walletService = GUI.getMojo().getWalletService();
        
        // withSecret decides whether the secret goes into the WOTS and therefore into the written
        // file.
        final WOTS wots = walletEntry.toWOTS(withSecret);
        
        switch (exportType) {
        case Json:
            log.info("Serializing wallet entry");
            walletService.serializeWOTS(wots, path);
            break;
        case QRCode:
            log.info("Serializing wallet entry");
            walletService.serializeQRWOTS(wots, path);
            break;
        case TagQRCode:
            if (wots.getTag() == null) {
                throw new Exception("No tag in address");
            }
            log.info("Serializing wallet entry");
            // The QR code carries only the tag; the other two WOTS arguments are null, so neither
            // the address nor any secret is written.
            walletService.serializeQRWOTS(new WOTS(null, wots.getTag(), null), path);
            break;
        case Legacy:
            log.info("Serializing wallet entry to legacy format");
            walletService.serializeLegacyWOTS(wots, path);
            break;
        default:
            throw new Exception("Unhandled export type " + exportType);
        }
        
        wots.clear();

        // Checked after writing, so a serializer that returned without producing the file still
        // fails the task.
        if ( ! Files.exists(path)) {
            throw new Exception("Exported file not found");
        }
    }

}
