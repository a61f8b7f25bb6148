/*
 * Tests the Accounts and Details dashboards and the account window opened from them, using
 * GuiDriver against the shared wallet and the stub node. Each test creates its own accounts with
 * account(), which activates an entry offline, funds it on the ledger, and waits until the wallet
 * sees that balance. The private helpers switch dashboards, find rows by the name in column 1,
 * read the rendered balance in column 2, type a filter by sending a key release, and export
 * through the account window's buttons and file chooser.
 */
package org.draderen.mojo.gui.swing.frames;

import static org.draderen.mojo.gui.swing.frames.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.text.JTextComponent;

import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.frames.dashboard.accounts.AccountDashboardTableModel;
import org.draderen.mojo.gui.swing.frames.dashboard.wots.WOTSDashboardTableModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The accounts and details dashboards with balances from the node and the typed filters, applied
 * on the event thread; the account window opened from a dashboard row: copy, rename, the four
 * exports, archive and restore.
 */
class DashboardAndAccountTest {

	@TempDir
	Path dir;

	@Test
	void dashboardsShowBalancesAndFilter() throws Exception {
		WalletFrame frame = wallet();
		// The amounts 5_000_000_000 and 1_500_000_000 are expected to show as 5 and 1.5 below.
		account("a-rich", "a10000000000000000000001", 5_000_000_000L);
		account("a-poor", null, 1_500_000_000L);

		JTable details = show(frame, "Details");
		waitFor(() -> "5".equals(balance(details, "a-rich")) && "1.5".equals(balance(details, "a-poor")), "details balances");

		JTable accounts = show(frame, "Accounts");
		waitFor(() -> "5".equals(balance(accounts, "a-rich")) && "1.5".equals(balance(accounts, "a-poor")), "account balances");
		// a typed filter rebuilds the rows on the event thread, which paints and sorts them
		List<String> offThread = new CopyOnWriteArrayList<>();
		// Records the thread of any model event fired off the event thread while a method named
		// reload is on its stack; any record fails the final assertion.
		TableModelListener rebuilds = e -> {
			if (!SwingUtilities.isEventDispatchThread() && Arrays.stream(Thread.currentThread().getStackTrace())
					.anyMatch(f -> "reload".equals(f.getMethodName())))
				offThread.add(Thread.currentThread().getName());
		};
		accounts.getModel().addTableModelListener(rebuilds);
		// balance >= 2 keeps a-rich (5) and drops a-poor (1.5); "poor" matches only by name; ALL
		// shows both.
		filter(frame, "balance >= 2");
		waitFor(() -> row(accounts, "a-poor") < 0 && row(accounts, "a-rich") >= 0, "BALANCE >= 2");
		filter(frame, "poor");
		waitFor(() -> row(accounts, "a-rich") < 0 && row(accounts, "a-poor") >= 0, "free text");
		filter(frame, "ALL");
		waitFor(() -> row(accounts, "a-rich") >= 0 && row(accounts, "a-poor") >= 0, "ALL");
		// The empty filter resets the shared dashboard before later tests use it.
		filter(frame, "");
		accounts.getModel().removeTableModelListener(rebuilds);
		assertEquals(List.of(), offThread);
	}

	@Test
	void accountWindowCopiesRenamesAndExports() throws Exception {
		WalletFrame frame = wallet();
		String tag = "a10000000000000000000003";
		WalletEntryModel entry = account("a-window", tag, 2_000_000_000L);
		AccountFrame account = open(frame, "Accounts", "a-window", entry.getId());

		waitFor(() -> call(() -> all(account, JLabel.class, l -> tag.equals(l.getText())).size()) == 1, "tag shown");
		// A double click at (2, 2) on the tag label should copy the tag, which is then polled from
		// the clipboard.
		click(label(account, tag), new Point(2, 2), 2);
		waitFor(() -> tag.equals(clipboard()), "tag in the clipboard");

		// The rename control is found by its tooltip.
		click(all(account, JLabel.class, l -> "Edit name".equals(l.getToolTipText())).get(0));
		set(all(dialog("Enter the name of the account:"), JTextComponent.class, c -> true).get(0), "a-renamed");
		option("OK");
		assertEquals("Name successfully changed !", result());
		assertEquals("a-renamed", entry("a-renamed").getName());
		waitFor(() -> call(() -> all(account, JLabel.class, l -> "a-renamed".equals(l.getText())).size()) == 1,
				"new name shown");

		WalletService service = GUI.getMojo().getWalletService();
		Path json = dir.resolve("a." + service.getAccountFileExtension());
		// JSON and Legacy exports answer Yes to the secret question, so the secret must
		// round-trip; QR answers No, so the read secret is null; QR Tag asks nothing.
		export(account, "Export JSON", "Yes", json);
		WOTS wots = service.deserializeWOTS(json);
		assertEquals(entry.getAddressHex(), wots.getAddressHex());
		assertArrayEquals(entry.getSecret(), wots.getSecret());

		Path qr = dir.resolve("a.png");
		export(account, "Export QR", "No", qr);
		wots = service.deserializeQRWOTS(qr);
		assertEquals(entry.getAddressHex(), wots.getAddressHex());
		assertNull(wots.getSecret());

		Path qrTag = dir.resolve("tag.png");
		export(account, "Export QR Tag", null, qrTag);
		assertEquals(tag, service.deserializeQRWOTS(qrTag).getTagHex());

		Path legacy = dir.resolve("a." + service.getLegacyAccountFileExtension());
		export(account, "Legacy Export", "Yes", legacy);
		wots = service.deserializeLegacyWOTS(legacy);
		assertEquals(entry.getAddressHex(), wots.getAddressHex());
		assertArrayEquals(entry.getSecret(), wots.getSecret());
		// Disposed on the event thread so a later lookup of showing account windows does not find
		// it.
		call(() -> {
			account.dispose();
			return null;
		});
	}

	@Test
	void archiveThenRestore() throws Exception {
		WalletFrame frame = wallet();
		WalletEntryModel entry = account("a-archive", "a10000000000000000000004", 3_000_000_000L);
		AccountFrame account = open(frame, "Accounts", "a-archive", entry.getId());
		click(label(account, "Archive"));
		click(label(dialog("Archive Account ?"), "Yes"));
		assertEquals("Account successfully archived !", result());
		waitFor(() -> !call(account::isDisplayable), "account window closing");
		assertEquals("Archived", entry("a-archive").getStatus());
		// With no filter, an archived entry leaves the Accounts table; ALL on Details brings it
		// back.
		waitFor(() -> row(show(frame, "Accounts"), "a-archive") < 0, "archived account hidden");

		JTable details = show(frame, "Details");
		filter(frame, "ALL");
		waitFor(() -> row(details, "a-archive") >= 0, "archived account with ALL");
		AccountFrame archived = open(frame, "Details", "a-archive", entry.getId());
		click(label(archived, "Restore"));
		assertEquals("Account successfully restored !", result());
		waitFor(() -> !call(archived::isDisplayable), "account window closing");
		assertEquals("Active", entry("a-archive").getStatus());
		// Resets the filter, so the restored account must show its balance, 3_000_000_000 as 3,
		// under the default filter.
		filter(frame, "");
		JTable accounts = show(frame, "Accounts");
		waitFor(() -> "3".equals(balance(accounts, "a-archive")), "restored account shown");
	}

	/** Double-clicks the entry's row in the dashboard and returns the account window. */
	private static AccountFrame open(WalletFrame frame, String dashboard, String name, int id) {
		JTable table = show(frame, dashboard);
		waitFor(() -> row(table, name) >= 0, "row " + name);
		// Waits for the row first, because the dashboard fills asynchronously.
		doubleClick(table, row(table, name));
		AccountFrame[] found = new AccountFrame[1];
		waitFor(() -> {
			// The trailing space in the title prefix keeps id 1 from matching a window for id 12.
			for (AccountFrame a : all(null, AccountFrame.class, a -> a.isShowing()
					&& a.getTitle().startsWith("Account Id " + id + " ")))
				found[0] = a;
			return found[0] != null;
		}, "account window " + id);
		return found[0];
	}

	/** Exports through the button, answering the secret question if any, into the file. */
	private static void export(AccountFrame account, String button, String secret, Path file) {
		click(label(account, button));
		if (secret != null)
			click(label(dialog("Export Account Secret ?"), secret));
		// The file chooser only appears after the optional secret dialog has been answered.
		chooseFile(file.toFile());
		assertEquals("Account successfully exported !", result());
	}

	/** Types the text in the shown dashboard's filter field, as a user does, key by key. */
	private static void filter(WalletFrame frame, String text) {
		JTextField field = field(frame, "Filter");
		set(field, text);
		call(() -> {
			// setText fires no key event, so a KEY_RELEASED of End is dispatched on the event
			// thread to start the filtering as typing would.
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
					KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
	}

	/** Shows the dashboard of the label and returns its table. */
	private static JTable show(WalletFrame frame, String dashboard) {
		click(label(frame, dashboard));
		// Accounts uses AccountDashboardTableModel and any other label uses
		// WOTSDashboardTableModel; the showing table is picked by its model.
		Class<?> model = "Accounts".equals(dashboard) ? AccountDashboardTableModel.class : WOTSDashboardTableModel.class;
		List<JTable> tables = new ArrayList<>();
		// addAll returns true only once a matching table is found, which ends the wait.
		waitFor(() -> call(() -> tables.addAll(all(frame, JTable.class, t -> t.isShowing() && model.isInstance(t.getModel())))),
				dashboard + " dashboard");
		return tables.get(0);
	}

	/** The view row of the entry with the name, or -1. */
	private static int row(JTable table, String name) {
		return call(() -> {
			// Scans view rows, so the result follows the sorted order and can be passed to
			// getValueAt and getCellRect.
			for (int r = 0; r < table.getRowCount(); r++)
				if (name.equals(table.getValueAt(r, 1)))
					return r;
			return -1;
		});
	}

	/** The balance text shown for the entry with the name, whole, or null. */
	private static String balance(JTable table, String name) {
		return call(() -> {
			int r = row(table, name);
			if (r < 0)
				return null;
			// Renders the cell as the table paints it and returns its text only if its preferred
			// width fits the column, so a truncated balance counts as not shown and waitFor keeps
			// polling.
			JLabel cell = (JLabel) table.prepareRenderer(table.getCellRenderer(r, 2), r, 2);
			return cell.getPreferredSize().width <= table.getColumnModel().getColumn(2).getWidth() ? cell.getText() : null;
		});
	}

	/** Read on the event thread, which writes it: two threads setting up the X11 clipboard at once can deadlock. */
	private static String clipboard() {
		return call(() -> {
			try {
				return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			} catch (Exception e) {
				// Any failure to read yields null, so the caller's waitFor polls again.
				return null;
			}
		});
	}

}
