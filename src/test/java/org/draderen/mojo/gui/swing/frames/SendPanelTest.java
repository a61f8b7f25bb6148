package org.draderen.mojo.gui.swing.frames;

import static org.draderen.mojo.gui.swing.frames.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.frames.mtx.MTXEntryInputFrame;
import org.draderen.mojo.gui.swing.frames.mtx.MTXRawInputFrame;
import org.draderen.mojo.gui.swing.frames.search.SearchFrame;
import org.draderen.protocol.Datagram;
import org.draderen.protocol.Tag;
import org.draderen.protocol.transaction.Transaction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Send panel: a payment to a wallet entry, to a tag and to a WOTS address, then to several
 * tags (MTX), each checked on the stand-in ledger; a transaction signed offline to a file, which
 * the Push panel then sends.
 */
class SendPanelTest {

	/**
	 * JUnit creates a fresh directory per test, so files signed here never meet another test's
	 * files.
	 */
	@TempDir
	Path dir;

	@Test
	void sendToWalletEntryTagAndWotsAddress() throws Exception {
		WalletFrame frame = wallet();

		// to a wallet entry picked in the search window; the change is a new address
		WalletEntryModel source = account("c-entry-src", null, 10_000);
		WalletEntryModel destination = account("c-entry-dst", null, 0);
		SendPanel panel = open(frame, "Send", SendPanel.class);
		pick(label(panel, "Select"), "c-entry-src");
		pick(label(panel, "Wallet"), "c-entry-dst");
		send(panel, "0.000002");
		assertBalance(0, source.getAddressHex());
		assertBalance(2000, destination.getAddressHex());
		assertBalance(7500, change(source).getAddressHex());
		// the wallet sees the send at the block that took it
		waitFor(() -> destination.getBalance() != null && BigInteger.valueOf(2000).equals(destination.getBalance().getBalance()),
				"balance of c-entry-dst");

		// to a tag: an unknown one is refused, then the right one resolves
		String owner = foreign(3, "c10000000000000000000002");
		// The owner's address starts with 1000, so receiving 3000 leaves it at 4000.
		stub.getLedger().create(owner, stub.getHeight(), BigInteger.valueOf(1000));
		source = account("c-tag-src", null, 10_000);
		SendPanel tagPanel = open(frame, "Send", SendPanel.class);
		pick(label(tagPanel, "Select"), "c-tag-src");
		set(field(tagPanel, "Tag / WOTS"), "c1000000000000000000000f");
		click(label(tagPanel, "Tag"));
		assertEquals("Error: Tag c1000000000000000000000f not found", result());
		set(field(tagPanel, "Tag / WOTS"), "c10000000000000000000002");
		click(label(tagPanel, "Tag"));
		// The tag counts as resolved once a label carries the owner's address as its tooltip.
		waitFor(() -> call(() -> !all(tagPanel, JLabel.class, l -> owner.equals(l.getToolTipText())).isEmpty()), "tag destination");
		// 3000 sent plus the 500 fee, so the change is 10000 - 3000 - 500 = 6500.
		send(tagPanel, "0.000003");
		assertBalance(0, source.getAddressHex());
		assertBalance(4000, owner);
		assertBalance(6500, change(source).getAddressHex());

		// to a typed WOTS address, the whole balance: the change stays empty and marked pending
		String wots = foreign(5, "420000000e00000001000000");
		source = account("c-wots-src", null, 10_000);
		SendPanel wotsPanel = open(frame, "Send", SendPanel.class);
		pick(label(wotsPanel, "Select"), "c-wots-src");
		set(field(wotsPanel, "Tag / WOTS"), wots);
		click(label(wotsPanel, "WOTS"));
		assertEquals("WOTS successfully parsed !", result());
		// 9500 plus the 500 fee spends all 10000, so the change entry gets 0.
		send(wotsPanel, "0.0000095");
		assertBalance(0, source.getAddressHex());
		assertBalance(9500, wots);
		assertBalance(0, change(source).getAddressHex());
		assertTrue(GUI.isTransactionPending(change(source)));
		// the spent source stays out of the archiving while its send is pending
		WalletEntryModel spent = source;
		waitFor(() -> spent.getBalance() != null && BigInteger.ZERO.equals(spent.getBalance().getBalance()), "spent source");
		// Ids are compared, not models, so another instance of the same entry would also count.
		assertTrue(GUI.getArchivables(new ArrayList<>()).stream().noneMatch(wem -> wem.getId() == spent.getId()));
	}

	@Test
	void sendToSeveralTags() throws Exception {
		WalletFrame frame = wallet();
		String first = foreign(7, "c10000000000000000000004"), second = foreign(8, "c10000000000000000000005");
		stub.getLedger().create(first, stub.getHeight(), BigInteger.valueOf(1000));
		stub.getLedger().create(second, stub.getHeight(), BigInteger.valueOf(1000));
		WalletEntryModel source = account("c-mtx-src", "c10000000000000000000003", 3_000_000_000L);
		SendPanel panel = open(frame, "Send", SendPanel.class);
		pick(label(panel, "Select"), "c-mtx-src");
		click(label(panel, "MTX"));
		// The receivers start at 1000 each: 1000 + 1_000_000_015 and 1000 + 500_000_000.
		MTXEntryInputFrame mtx = window(MTXEntryInputFrame.class);
		addMtxEntry(mtx, "c10000000000000000000004", "1.000000015");
		// the second through the raw text, which holds the first too, after a blank line
		click(label(mtx, "Raw"));
		MTXRawInputFrame raw = window(MTXRawInputFrame.class);
		JTextArea text = all(raw, JTextArea.class, t -> true).get(0);
		set(text, call(text::getText) + "\nc10000000000000000000005 0.5\n");
		click(label(raw, "Ok"));
		waitFor(() -> call(() -> all(mtx, JTable.class, t -> true).get(0).getRowCount()) == 2, "raw entries");
		click(label(mtx, "Ok"));
		// The MTX fee shows as 0.000001, i.e. 1000. That is the fee subtracted for the change
		// below: 3_000_000_000 - 1_500_000_015 - 1000 = 1_499_998_985.
		waitFor(() -> call(() -> ((JTextField) field(panel, "Fee")).getText()).equals("0.000001"), "MTX fee");
		send(panel, "1.500000015");
		assertBalance(0, source.getAddressHex());
		assertBalance(1_000_001_015, first);
		assertBalance(500_001_000, second);
		assertBalance(3_000_000_000L - 1_500_000_015 - 1000, change(source).getAddressHex());
	}

	@Test
	void signOfflineToFileThenPush() throws Exception {
		WalletFrame frame = wallet();
		String wots = foreign(9, "420000000e00000001000000");
		WalletEntryModel source = account("c-sign-src", "c10000000000000000000006", 10_000);
		SendPanel panel = open(frame, "Send", SendPanel.class);
		pick(label(panel, "Select"), "c-sign-src");
		set(field(panel, "Tag / WOTS"), wots);
		click(label(panel, "WOTS"));
		assertEquals("WOTS successfully parsed !", result());
		set(field(panel, "Payment"), "0.000004");
		JCheckBox offline = all(panel, JCheckBox.class, c -> "Offline".equals(c.getText())).get(0);
		call(() -> {
			offline.doClick();
			return null;
		});
		set(field(panel, "Source balance"), "0.00001");
		Path file = dir.resolve("signed.mcmtx");
		click(label(panel, "Sign"));
		chooseFile(file.toFile());
		click(label(window(WarningOptionFrame.class), "Yes"));
		assertEquals("Transaction successfully signed !", result());

		Transaction tx = Transaction.of(Datagram.of(Files.readAllBytes(file)));
		WalletEntryModel change = change(source);
		assertEquals(source.getAddressHex(), tx.getSourceAddressHex());
		assertEquals(wots, tx.getDestinationAddressHex());
		assertEquals(change.getAddressHex(), tx.getChangeAddressHex());
		assertEquals(Arrays.asList(4000L, 500L, 5500L),
				Arrays.asList(tx.getTotalSend().longValue(), tx.getFee().longValue(), tx.getTotalChange().longValue()));
		// Signing to a file moves nothing; the source keeps its 10000 until the push.
		assertBalance(10_000, source.getAddressHex());

		// the Push panel imports and sends it
		click(label(frame, "Push"));
		PushPanel push = shown(frame, PushPanel.class);
		click(label(push, "Import TX"));
		chooseFile(file.toFile());
		// The import counts as done once a label shows the source address.
		waitFor(() -> call(() -> !all(push, JLabel.class, l -> source.getAddressHex().equals(l.getText())).isEmpty()),
				"imported transaction");
		click(label(push, "Send"));
		assertEquals("Transaction has been sent !", result());
		assertBalance(0, source.getAddressHex());
		assertBalance(4000, wots);
		assertBalance(5500, change.getAddressHex());
	}

	/** The new entry that took the source's name: the change of its spend. */
	private static WalletEntryModel change(WalletEntryModel source) {
		// The first entry with the source's name and a different id is taken. An AssertionError
		// follows if there is none.
		for (WalletEntryModel wem : GUI.getMojo().getWalletService().getWallet().getWalletEntries(new ArrayList<>()))
			if (source.getName().equals(wem.getName()) && wem.getId() != source.getId())
				return wem;
		throw new AssertionError("no change of " + source.getName());
	}

	/** An address of no wallet, ending with the tag, in hex. */
	private static String foreign(int fill, String tag) {
		// Every byte but the tag is the fill value, so each fill gives its own address for the
		// same tag.
		byte[] address = new byte[2208];
		Arrays.fill(address, (byte) fill);
		System.arraycopy(Utils.hexToBytes(tag), 0, address, Tag.OFFSET, Tag.LENGTH);
		return Utils.bytesToHex(address);
	}

	private static void assertBalance(long expected, String address) throws Exception {
		assertEquals(BigInteger.valueOf(expected), stub.getLedger().getBalance(address));
	}

	/** Opens the search window with the button and double-clicks the entry with the name. */
	private static void pick(JLabel button, String name) {
		click(button);
		SearchFrame search = window(SearchFrame.class);
		JTable table = all(search, JTable.class, t -> true).get(0);
		// An array, so the lambda can write the found row. If several rows match the name, the
		// last one wins.
		int[] row = { -1 };
		waitFor(() -> call(() -> {
			for (int i = 0; i < table.getRowCount(); i++)
				if (name.equals(table.getValueAt(i, 1)))
					row[0] = i;
			return row[0] >= 0;
		}), "row " + name);
		// the balance shows as the table holds it
		assertEquals(call(() -> table.getValueAt(row[0], 2)),
				call(() -> ((JLabel) table.prepareRenderer(table.getCellRenderer(row[0], 2), row[0], 2)).getText()));
		doubleClick(table, row[0]);
		waitFor(() -> !call(search::isShowing), "search closing");
	}

	private static void addMtxEntry(MTXEntryInputFrame mtx, String tag, String amount) {
		set(next(label(mtx, "Tag"), 1), tag);
		set(next(label(mtx, "Amount"), 1), amount);
		// The count is read before Add, so the wait ends on exactly one new row.
		int rows = call(() -> all(mtx, JTable.class, t -> true).get(0).getRowCount());
		click(label(mtx, "Add"));
		waitFor(() -> call(() -> all(mtx, JTable.class, t -> true).get(0).getRowCount()) == rows + 1, "MTX row");
	}

	/** Types the payment, leaves the fee, sends and confirms. */
	private static void send(SendPanel panel, String payment) {
		set(field(panel, "Payment"), payment);
		// The fee field is left as the panel fills it; the single sends above assume 500.
		click(label(panel, "Send"));
		click(label(window(WarningOptionFrame.class), "Yes"));
		assertEquals("Transaction has been sent !", result());
	}

}
