/*
 * Adds an account to the open wallet from a hex address, an optional hex tag and a secret. task()
 * parses both hex strings and rejects a tag that the wallet service says does not match the
 * address. It then scans updateable entries for the same tag or address and, if any turn up, shows
 * a warning frame and asks whether to continue. Finally it lazily flags archivable entries and
 * calls importAddress. A refusal sets aborted, which suppresses the success alert and leaves
 * newEntry null.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.awt.Window;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.frames.WarningOptionFrame;

public class ImportAccountTask extends AbstractGUITask {

    private final String name;
    private final String tagHex;
    private final String addressHex;
    private final byte[] secret;
    /**
     * Passed straight to importAddress.
     */
    private final boolean offline;
    private final Window parent;

    /**
     * Set only when the user declines at a duplicate warning; skipResultOnSuccess returns it.
     */
    private boolean aborted = false;
    /**
     * Null until importAddress returns, so it stays null after an abort or any failure.
     */
    private WalletEntryModel newEntry;

    /**
     * @param name The account name
     * @param tag The tag
     * @param address The address
     * @param secret The secret
     * @param offline Iff the tag is not checked on the network
     * @param parent The parent window
     * @param log The logger
     */
    public ImportAccountTask(final String name, final String tag, final String address, final byte[] secret, final boolean offline,
            final Window parent, Logger log) {
        super("Creating new account", "Success", "Account successfully created !", log);
        this.name = name;
        this.tagHex = tag;
        this.addressHex = address;
        this.secret = secret;
        this.offline = offline;
        this.parent = parent;
    }

    @Override
    public boolean skipResultOnSuccess() {
        // After an abort the task still ends without an exception, so this is what keeps the
        // success alert hidden.
        return aborted;
    }

    @Override
    public void task() throws Exception {
        if (addressHex == null || addressHex.isEmpty())
            throw new Exception("Address must be set");
        final byte[] address = Utils.hexToBytes(addressHex);
        // The tag is optional: null or empty gives a null tag, which skips both the match check
        // and the tag-duplicate search.
        final byte[] tag = (tagHex == null || tagHex.isEmpty()) ? null : Utils.hexToBytes(tagHex);

        final WalletService walletService = GUI.getMojo().getWalletService();
        // A mismatch throws before the wallet is read or changed.
        if (tag != null) {
            // match tag / public key
            if (!walletService.isMatch(address, tag)) {
                throw new Exception("Tag does not match address");
            }
        }

        final WalletModel wallet = walletService.getWallet();

        final List<WalletEntryModel> duplicateTags = new ArrayList<>();
        final List<WalletEntryModel> duplicateAddresses = new ArrayList<>();

        // collect updateable entries with the same address or tag
        for (WalletEntryModel wem : wallet.getWalletEntries(new ArrayList<>())) {
            // Entries that are not updateable are ignored by both duplicate searches.
            if (!wem.isUpdateable()) continue;
            // Arrays.equals compares byte contents; == would compare array references and never
            // match.
            if (Arrays.equals(wem.getAddress(), address)) {
                duplicateAddresses.add(wem);
            }
            // match tag duplicates
            if (tag != null && wem.getTag() != null) {
                if (Arrays.equals(wem.getTag(), tag)) {
                    duplicateTags.add(wem);
                }
            }
        }

        // The tag warning takes precedence. If one entry shares the tag and another the address,
        // only "Duplicate tag" is shown, and accepting it skips the address warning.
        if (duplicateTags.size() > 0) {
            final WarningOptionFrame optionFrame = new WarningOptionFrame(
                    parent,
                    "Duplicate tag",
                    duplicateTags.size() + " account(s) with the same tag already exist in the" +
                            " wallet:\n\n " + duplicateTags,
                    "Do you want to continue anyway ?");
            optionFrame.setVisible(true);
            final Boolean choice = optionFrame.getChoice();
            // A null choice counts as a refusal, just like FALSE.
            if (!Boolean.TRUE.equals(choice)) {
                log.info("Operation aborted");
                // Returns normally instead of throwing, so the task counts as successful but
                // skipResultOnSuccess hides the alert.
                aborted = true;
                return;
            }
        } else if (duplicateAddresses.size() > 0) {
            final WarningOptionFrame optionFrame = new WarningOptionFrame(
                    parent,
                    "Duplicate address",
                    duplicateAddresses.size() + " account(s) with the same address already exist in the" +
                            " wallet:\n\n " + duplicateAddresses,
                    "Do you want to continue anyway ?");
            optionFrame.setVisible(true);
            final Boolean choice = optionFrame.getChoice();
            if (!Boolean.TRUE.equals(choice)) {
                log.info("Operation aborted");
                aborted = true;
                return;
            }
        }

        // flag archivables if any
        final List<WalletEntryModel> archivables = GUI.getArchivables(new ArrayList<>());
        if ( ! archivables.isEmpty()) {
            for (WalletEntryModel wem : archivables) {
                log.info("Lazy flagging archivable entry [" + wem + "]");
            }
            wallet.lightFlagArchived(archivables);
        }

        // The wallet.resolve.timeout setting, in milliseconds, bounds importAddress together with
        // the offline flag.
        final Duration resolveTimeout = GUI.getSettings().getMillisecAsDuration("wallet.resolve.timeout");
        newEntry = wallet.importAddress(name, address,
                secret, offline, resolveTimeout);
    }

    public WalletEntryModel getNewEntry() {
        return newEntry;
    }

}
