package node;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.draderen.protocol.Datagram;
import org.draderen.protocol.Draderen;
import org.draderen.protocol.Tag;
import org.draderen.protocol.Utils;
import org.draderen.protocol.ledger.InMemoryLedger;
import org.draderen.protocol.ledger.LedgerEntry;
import org.draderen.protocol.transaction.Transaction;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the network's nodes, an outside server that can't be had here; written from the
 * callers (Session, Datagram, NetworkUtils, NetworkServiceImpl) for tests and trials on loopback.
 * One process listens on one port at 127.0.0.1 .. 127.0.0.N; each address answers as one node and
 * lists the others, and all of them serve one ledger (protocol.ledger.InMemoryLedger) loaded from
 * a file and kept in memory only. Each transaction applied counts the height and weight up by one,
 * as a new block would.
 *
 * <pre>
 * java -cp target/mojo.jar stubs/node/StubNode.java LEDGER_FILE [--port 2095] [--nodes 3] [--http 8080]
 * </pre>
 *
 * LEDGER_FILE holds one entry a line, {@code ADDRESS_HEX BALANCE}: the 2208-byte address in hex
 * (4416 digits, a tagged address carries its tag in its last 12 bytes) and its balance in nMCM.
 * Blank lines and lines starting with # are skipped.
 * <p>
 * Datagrams (one per connection): GetIPList gives the other nodes; Balance gives the ledger's
 * address with the asked one's first 2196 bytes and its balance (the asked address and 0 when
 * none); Resolve gives the tag's address and balance, or no payload; Transaction is checked with
 * Transaction.validate against the ledger and applied, or answered by closing the connection.
 * <p>
 * HTTP on 127.0.0.1: {@code GET /fountain/ADDRESS_HEX} credits the address with
 * {@link #FOUNTAIN_AMOUNT}; {@code GET /coreip.lst} lists the node addresses, one a line.
 */
public class StubNode implements Closeable {

	public static final BigInteger FOUNTAIN_AMOUNT = BigInteger.valueOf(1_000_000L);

	// Datagram layout, from the Datagram javadoc
	private static final int LENGTH = 11054;
	private static final int SOURCE = 44;
	private static final int DESTINATION = SOURCE + 2208;
	private static final int PAYLOAD_LENGTH = 8836;
	private static final int PAYLOAD = 8838;

	private final InMemoryLedger ledger = new InMemoryLedger();
	// moved on under the ledger's lock, one block a transaction applied
	private volatile BigInteger height = BigInteger.valueOf(0x2a00);
	private volatile BigInteger weight = BigInteger.valueOf(0x5eed5eedL);
	private final List<String> hosts = new ArrayList<>();
	private final List<ServerSocket> servers = new ArrayList<>();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stub node");
		t.setDaemon(true);
		return t;
	});
	private final HttpServer http;

	/**
	 * Loads the ledger and starts listening. A port of 0 picks a free one (the same on every
	 * address).
	 */
	public StubNode(Path ledgerFile, int port, int nodes, int httpPort) throws IOException {
		for (String line : Files.readAllLines(ledgerFile, StandardCharsets.UTF_8)) {
			String[] fields = line.trim().split("\\s+");
			if (fields[0].isEmpty() || fields[0].startsWith("#"))
				continue;
			ledger.create(fields[0].toLowerCase(), height, new BigInteger(fields[1]));
		}
		try {
			for (int i = 1; i <= nodes; i++) {
				String host = "127.0.0." + i;
				ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
				port = server.getLocalPort();
				hosts.add(host);
				servers.add(server);
				pool.execute(() -> accept(server));
			}
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		} catch (IOException e) {
			close();
			throw e;
		}
		http.createContext("/fountain/", this::fountain);
		http.createContext("/coreip.lst", exchange -> reply(exchange, 200, String.join("\n", hosts) + "\n"));
		http.start();
	}

	public int getPort() {
		return servers.get(0).getLocalPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public InMemoryLedger getLedger() {
		return ledger;
	}

	public BigInteger getHeight() {
		return height;
	}

	@Override
	public void close() {
		for (ServerSocket server : servers) {
			try {
				server.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
		if (http != null)
			http.stop(0);
		pool.shutdownNow();
	}

	private void accept(ServerSocket server) {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				pool.execute(() -> serve(socket, server.getInetAddress().getHostAddress()));
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket, String self) {
		try (socket) {
			socket.setSoTimeout(10000);
			byte[] request = new byte[LENGTH];
			new DataInputStream(socket.getInputStream()).readFully(request);
			byte[] reply = answer(request, self);
			if (reply != null) {
				OutputStream os = socket.getOutputStream();
				os.write(reply);
				os.flush();
			}
		} catch (Exception e) {
			System.err.println("Stand-in node " + self + ": " + e);
		}
	}

	/**
	 * The reply to a request, or null to close without one.
	 */
	private byte[] answer(byte[] request, String self) throws Exception {
		Datagram datagram = Datagram.of(request);
		byte[] reply = datagram.serialize();
		int payload = 0;
		switch ((request[0] & 0xFF) | (request[1] & 0xFF) << 8) {
		case 1: // GetIPList
			for (String host : hosts) {
				if (!host.equals(self)) {
					System.arraycopy(InetAddress.getByName(host).getAddress(), 0, reply, PAYLOAD + payload, 4);
					payload += 4;
				}
			}
			break;
		case 2: { // Balance
			LedgerEntry entry = ledger.getEntryFromAddressHead(Utils.bytesToHex(request, SOURCE, Tag.OFFSET));
			if (entry != null)
				System.arraycopy(Utils.hexToBytes(entry.getAddress()), 0, reply, SOURCE, 2208);
			putLE(reply, PAYLOAD, 8, entry == null ? BigInteger.ZERO : entry.getBalance());
			payload = 8;
			break;
		}
		case 3: { // Resolve
			String tag = Utils.bytesToHex(request, DESTINATION + Tag.OFFSET, Tag.LENGTH);
			LedgerEntry entry = Tag.isValid(tag) ? ledger.getEntryFromTag(tag) : null;
			if (entry != null) {
				System.arraycopy(Utils.hexToBytes(entry.getAddress()), 0, reply, PAYLOAD, 2208);
				putLE(reply, PAYLOAD + 2208, 8, entry.getBalance());
				payload = 2216;
			}
			break;
		}
		case 4: { // Transaction
			Transaction tx = Transaction.of(datagram);
			synchronized (ledger) {
				String error = Transaction.validate(tx, Draderen.MINIMUM_TRANSACTION_FEE, ledger);
				if (error != null) {
					System.err.println("Stand-in node " + self + ": transaction refused - " + error);
					return null;
				}
				height = height.add(BigInteger.ONE);
				weight = weight.add(BigInteger.ONE);
				ledger.transact(height, tx);
			}
			break;
		}
		default:
			return null;
		}
		putLE(reply, 4, 8, height);
		putLE(reply, 12, 32, weight);
		reply[PAYLOAD_LENGTH] = (byte) payload;
		reply[PAYLOAD_LENGTH + 1] = (byte) (payload >> 8);
		return reply;
	}

	private void fountain(HttpExchange exchange) throws IOException {
		String address = exchange.getRequestURI().getPath().substring("/fountain/".length()).toLowerCase();
		if (!address.matches("[0-9a-f]{4416}")) {
			reply(exchange, 400, "Invalid address");
			return;
		}
		ledger.credit(height, address, FOUNTAIN_AMOUNT);
		reply(exchange, 200, "Credited " + FOUNTAIN_AMOUNT + " nMCM");
	}

	private static void reply(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static void putLE(byte[] buffer, int offset, int length, BigInteger value) {
		for (int i = 0; i < length; i++)
			buffer[offset + i] = value.shiftRight(8 * i).byteValue();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1 || args.length % 2 == 0) {
			System.err.println("Usage: StubNode LEDGER_FILE [--port 2095] [--nodes 3] [--http 8080]");
			System.exit(2);
		}
		int port = 2095, nodes = 3, httpPort = 8080;
		for (int i = 1; i < args.length; i += 2) {
			int value = Integer.parseInt(args[i + 1]);
			switch (args[i]) {
			case "--port" -> port = value;
			case "--nodes" -> nodes = value;
			case "--http" -> httpPort = value;
			default -> throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		StubNode node = new StubNode(Paths.get(args[0]), port, nodes, httpPort);
		System.out.println(node.ledger.size() + " ledger entries; nodes 127.0.0.1 .. 127.0.0." + nodes + " on port "
				+ node.getPort() + "; fountain http://127.0.0.1:" + node.getHttpPort() + "/fountain/ADDRESS_HEX"
				+ "; core IP list http://127.0.0.1:" + node.getHttpPort() + "/coreip.lst");
		Thread.currentThread().join();
	}
}
