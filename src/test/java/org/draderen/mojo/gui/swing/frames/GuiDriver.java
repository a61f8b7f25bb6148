package org.draderen.mojo.gui.swing.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.draderen.mojo.Main;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.gui.swing.GUI;

import node.StubNode;

/**
 * Drives the GUI as a user would, under the display that CI starts: the program's start against
 * three stand-in nodes, one wallet created through the start frame and shared by the GUI tests
 * (the GUI starts once a process).
 */
final class GuiDriver {

	/**
	 * Every wallet of these tests, GUI or command line, uses this password.
	 */
	static final String PASSWORD = "pass";
	static Path dir;
	static StubNode stub;
	static Path walletFile;
	static WalletFrame walletFrame;

	private GuiDriver() {
	}

	/**
	 * Starts the nodes and the GUI, creates the wallet "gui" with a generated mnemonic through
	 * the start frame, and returns its window.
	 */
	static synchronized WalletFrame wallet() throws Exception {
		// Later calls, from any test class, get the same window: the GUI starts only once per
		// process.
		if (walletFrame != null)
			return walletFrame;
		dir = Files.createTempDirectory("mojo-gui");
		Path ledger = dir.resolve("ledger.txt");
		// The node starts with an empty ledger; tests add to it.
		Files.write(ledger, List.of());
		stub = new StubNode(ledger, 0, 3, 0);
		// "." because this process's GUI reads its settings from its working directory.
		writeSettings(Path.of("."), stub.getPort());
		assertEquals(0, Main.commandLine().execute("gui"));
		StartFrame start = window(StartFrame.class);
		walletFile = dir.resolve("gui.mcm");
		createWallet(start, "gui", walletFile);
		walletFrame = window(WalletFrame.class);
		return walletFrame;
	}

	/** Writes the GUI's settings, which it reads from its working directory, for the nodes' port. */
	static void writeSettings(Path workingDirectory, int port) throws Exception {
		Files.write(workingDirectory.resolve("mojo.gui.settings.properties"),
				List.of("wallet.update.heartbeat=500", "wallet.update.timeout=10000", "wallet.update.threads=2",
						"wallet.resolve.timeout=10000", "wallet.send.timeout=10000", "wallet.mode.advanced=true",
						"wallet.archive.delay=0", "wallet.backup.active=false",
						"network.coreips.nodes=127.0.0.1;127.0.0.2;127.0.0.3", "network.coreips.file=",
						"network.coreips.providers=", "network.port=" + port,
						"network.socket.connect.timeout=1000", "network.socket.read.timeout=5000",
						"network.socket.timeout.retries=0", "network.quorum.size=3", "network.map.maxDepth=1",
						"network.map.maxSize=10", "network.map.timeout=5000", "network.map.heartbeat=300000"));
	}

	/** Fills the start frame's create form, with a generated mnemonic, and confirms the words. */
	static void createWallet(StartFrame start, String name, Path file) {
		tab(start, "Create wallet");
		set(field(start, "Name"), name);
		set(field(start, "Password"), PASSWORD);
		set(field(start, "Password (again)"), PASSWORD);
		set(field(start, "PBKDF2 iterations"), "10000");
		// The control two places after the "Mnemonic" label generates the words; its field is the
		// one place after.
		click(next(label(start, "Mnemonic"), 2));
		JTextComponent mnemonic = field(start, "Mnemonic");
		// The generated mnemonic has 24 words.
		waitFor(() -> call(mnemonic::getText).split(" ").length == 24, "mnemonic");
		click(next(label(start, "Wallet file"), 2));
		chooseFile(file.toFile());
		click(label(start, "Create"));
		MnemonicFrame words = window(MnemonicFrame.class);
		click(label(words, "I have written it down"));
		assertEquals("Wallet successfully created !", result());
	}

	/** The entry of the open wallet with this name. */
	static WalletEntryModel entry(String name) {
		for (WalletEntryModel wem : GUI.getMojo().getWalletService().getWallet().getWalletEntries(new ArrayList<>()))
			if (name.equals(wem.getName()))
				return wem;
		return null;
	}

	/**
	 * A new entry of the wallet, activated offline, with this balance on the node's ledger once
	 * the wallet has seen it (none for 0); unused entries are left for a change.
	 */
	static WalletEntryModel account(String name, String tag, long balance) throws Exception {
		WalletModel wallet = GUI.getMojo().getWalletService().getWallet();
		wallet.expand(2, new ArrayList<>());
		WalletEntryModel wem = wallet.activate(name, tag == null ? null : Utils.hexToBytes(tag), true, Duration.ofSeconds(10));
		if (balance > 0) {
			stub.getLedger().create(wem.getAddressHex(), stub.getHeight(), BigInteger.valueOf(balance));
			// The balance is null until the wallet has read it from the node.
			waitFor(() -> wem.getBalance() != null && BigInteger.valueOf(balance).equals(wem.getBalance().getBalance()),
					"balance of " + name);
		}
		return wem;
	}

	/** Clicks the wallet window's navigation label and returns its panel once shown. */
	static <T extends Component> T open(WalletFrame frame, String navigation, Class<T> type) {
		click(label(frame, navigation));
		return shown(frame, type);
	}

	/** The showing panel of the type in the wallet window. */
	static <T extends Component> T shown(WalletFrame frame, Class<T> type) {
		waitFor(() -> call(() -> !all(frame, type, Component::isShowing).isEmpty()), type.getSimpleName());
		// Searched again on the event thread, where components are read.
		return call(() -> all(frame, type, Component::isShowing).get(0));
	}

	/** Waits for a showing window of the type and returns it. */
	static <T extends Window> T window(Class<T> type) {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					found.set(type.cast(w));
			return found.get() != null;
		}, type.getSimpleName());
		// as a user takes a new window in: a task shows its modal dialogs off the event thread,
		// and a click before that show has ended would leave the task waiting
		sleep(300);
		return found.get();
	}

	/** Waits for a showing dialog holding a label or message with the text, and returns it. */
	static JDialog dialog(String text) {
		AtomicReference<JDialog> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && (text.equals(d.getTitle())
						|| all(d, JLabel.class, l -> text.equals(l.getText())).size() > 0
						|| all(d, JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text)).size() > 0))
					found.set(d);
			return found.get() != null;
		}, "dialog " + text);
		return found.get();
	}

	/** Clicks the button of a showing option pane. */
	static void option(String button) {
		AtomicReference<AbstractButton> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					for (AbstractButton b : all(w, AbstractButton.class, b -> button.equals(b.getText())))
						found.set(b);
			return found.get() != null;
		}, "button " + button);
		// Later rather than waiting: a click that shows a modal dialog would hold the caller until
		// that dialog closed.
		SwingUtilities.invokeLater(found.get()::doClick);
	}

	/** Types the text into the showing input option pane and confirms it. */
	static void input(String text) {
		JDialog dialog = dialog("Input");
		set(all(dialog, JTextComponent.class, c -> true).get(0), text);
		option("OK");
	}

	/** Picks the file in the showing file chooser. */
	static void chooseFile(File file) {
		AtomicReference<JFileChooser> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					for (JFileChooser c : all(w, JFileChooser.class, c -> true))
						found.set(c);
			return found.get() != null;
		}, "file chooser");
		// Also later, as the chooser is modal and its caller waits for approval.
		SwingUtilities.invokeLater(() -> {
			found.get().setSelectedFile(file);
			found.get().approveSelection();
		});
	}

	/**
	 * Waits for the progress window's end and closes it with OK.
	 *
	 * @return The result text without its HTML, or "Error: " and the message
	 */
	static String result() {
		AtomicReference<String> text = new AtomicReference<>();
		waitFor(() -> call(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof ProgressFrame p && p.isShowing()) {
					List<JLabel> labels = all(p, JLabel.class, l -> true);
					// Label 0 is the title ("Error" on failure), label 1 the HTML message, label 2
					// the OK shown at the end; text still null means OK is clicked only once.
					if (labels.get(2).isVisible() && text.get() == null) {
						// "&lt;" before "&amp;": "&amp;lt;" becomes "&lt;", as written, where the
						// other order would give "<".
						String result = labels.get(1).getText().replaceAll("<[^>]*>", "").replace("&lt;", "<")
								.replace("&amp;", "&");
						text.set("Error".equals(labels.get(0).getText()) ? "Error: " + result : result);
						click(labels.get(2));
					}
				}
			return text.get() != null;
		}), "progress window");
		// The window has to close first, so the next result cannot read this one.
		waitFor(() -> call(() -> all(null, ProgressFrame.class, Window::isShowing).isEmpty()), "progress window closing");
		return text.get();
	}

	/** Selects the tab with the title. */
	static void tab(Container root, String title) {
		call(() -> {
			// Every tabbed pane holding the title has that tab selected.
			for (javax.swing.JTabbedPane pane : all(root, javax.swing.JTabbedPane.class, p -> p.indexOfTab(title) >= 0))
				pane.setSelectedIndex(pane.indexOfTab(title));
			return null;
		});
	}

	/** The showing label of the window with the text. */
	static JLabel label(Container root, String text) {
		List<JLabel> labels = all(root, JLabel.class, l -> text.equals(l.getText()) && l.isShowing());
		if (labels.isEmpty())
			fail("no label " + text);
		return labels.get(0);
	}

	/** The component after the caption's label in its panel: the field it names. */
	@SuppressWarnings("unchecked")
	static <T extends Component> T field(Container root, String caption) {
		Component c = next(label(root, caption), 1);
		// A text area inside a scroll pane is given as the area itself.
		if (c instanceof javax.swing.JScrollPane s)
			c = s.getViewport().getView();
		return (T) c;
	}

	/** The component n places after this one in its parent. */
	static Component next(Component c, int n) {
		Container parent = c.getParent();
		for (int i = 0; i < parent.getComponentCount(); i++)
			if (parent.getComponent(i) == c)
				return parent.getComponent(i + n);
		throw new IllegalStateException();
	}

	/** Every component of the type under the root that passes the test, in tree order. */
	static <T> List<T> all(Component root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		// A null root means every top-level window; owned windows are reached through their
		// owners.
		if (root == null) {
			for (Window w : Window.getWindows())
				if (w.getOwner() == null)
					found.addAll(all(w, type, test));
			return found;
		}
		if (type.isInstance(root) && test.test(type.cast(root)))
			found.add(type.cast(root));
		if (root instanceof Container container)
			for (Component child : container.getComponents())
				found.addAll(all(child, type, test));
		// Owned windows are not child components, so they are searched apart, and only while
		// showing.
		if (root instanceof Window window)
			for (Window owned : window.getOwnedWindows())
				if (owned.isShowing())
					found.addAll(all(owned, type, test));
		return found;
	}

	/** Clicks the component at its centre, later on the event thread, as the mouse does. */
	static void click(Component c) {
		click(c, new Point(c.getWidth() / 2, c.getHeight() / 2), 1);
	}

	static void click(Component c, Point p, int count) {
		// Queued, so the caller returns before the handler runs; the counts rise from 1, as a real
		// double click's second event carries 2.
		SwingUtilities.invokeLater(() -> {
			for (int i = 1; i <= count; i++)
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, p.x, p.y,
						i, false, MouseEvent.BUTTON1));
		});
	}

	/** Double-clicks the table's row. */
	static void doubleClick(JTable table, int row) {
		Rectangle cell = call(() -> table.getCellRect(row, 0, true));
		click(table, new Point(cell.x + cell.width / 2, cell.y + cell.height / 2), 2);
	}

	/** Sets the text of the field on the event thread. */
	static void set(Component field, String text) {
		call(() -> {
			((JTextComponent) field).setText(text);
			return null;
		});
	}

	/** Runs the call on the event thread and returns its result. */
	static <T> T call(Callable<T> callable) {
		// Run directly on the event thread, as invokeAndWait throws an Error when called from it.
		if (SwingUtilities.isEventDispatchThread()) {
			try {
				return callable.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		AtomicReference<T> result = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> result.set(call(callable)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result.get();
	}

	/** Waits up to 60 seconds for the condition. */
	static void waitFor(BooleanSupplier condition, String what) {
		// One limit, 60 seconds, for every wait.
		long end = System.currentTimeMillis() + 60_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				try {
					// what the screen showed at the first failure, for the one who reads it
					if (!new File("gui-timeout.png").exists())
						javax.imageio.ImageIO.write(new java.awt.Robot().createScreenCapture(
							new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize())), "png",
							new File("gui-timeout.png"));
				} catch (Exception e) {
					// no screenshot
				}
				fail("timed out waiting for " + what);
			}
			// Polled every 100 ms.
			sleep(100);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is set again for the caller to see.
			Thread.currentThread().interrupt();
		}
	}

}
