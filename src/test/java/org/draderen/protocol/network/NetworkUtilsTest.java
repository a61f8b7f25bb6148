/*
 * Drives NetworkUtils peer discovery, node mapping, state, balance and tag-resolve consensus, and
 * send. The first test runs against a StubNode whose three mapped nodes share one ledger file. It
 * follows one payment: before it the tag resolves to the source; afterwards the destination holds
 * the payment and the tag points at the change. The second test uses a listening socket that never
 * answers and checks that every call closes its session, even when the read times out.
 */
package org.draderen.protocol.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.draderen.protocol.Fixtures;
import org.draderen.protocol.Tag;
import org.draderen.protocol.network.node.Node;
import org.draderen.protocol.network.node.NodeImpl;
import org.draderen.protocol.transaction.Transaction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import node.StubNode;

/**
 * The network calls and their consensus over three stand-in nodes sharing one ledger.
 */
class NetworkUtilsTest {

	/**
	 * The connect and read timeout for the calls, except where the second test shortens the read.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(2);

	@TempDir
	Path dir;

	@Test
	void nodesAgreeOnStateBalanceTagAndTakeATransactionOnce() throws Exception {
		byte[] tag = Fixtures.tag(7);
		Fixtures.Account source = Fixtures.account(tag);
		Fixtures.Account destination = Fixtures.account(null);
		// Source and change share tag 7, so after the payment the tag resolves to the change.
		Fixtures.Account change = Fixtures.account(tag);
		Path ledger = dir.resolve("ledger.txt");
		// The ledger file holds a comment line and one entry giving the source 10000.
		Files.writeString(ledger, "# stand-in ledger\n" + source.hex() + " 10000\n");

		try (StubNode stub = new StubNode(ledger, 0, 3, 0)) {
			Node first = new NodeImpl("127.0.0.1", stub.getPort());
			// The first node reports two peers besides itself.
			assertEquals(Set.of("127.0.0.2", "127.0.0.3"), NetworkUtils.peers(first, TIMEOUT, TIMEOUT, 0, null, new HashSet<>()));

			// Mapping from the first node reaches all three nodes.
			List<Node> nodes = NetworkUtils.mapParallel(List.of(first), 2, 10, TIMEOUT, TIMEOUT, 0, new ArrayList<>(), TIMEOUT, null);
			assertEquals(3, nodes.size());

			StateConsensus state = NetworkUtils.state(nodes, TIMEOUT, TIMEOUT, 0, LocalDateTime::now, null);
			assertTrue(state.isUnanimous());
			// All nodes agree, and they agree on the height the StubNode holds.
			assertEquals(stub.getHeight(), state.getHeightConsensus());

			// asked without its tag, the address comes back as the ledger holds it
			BalanceConsensus balance = NetworkUtils.balance(Tag.tagZero(source.address), nodes, TIMEOUT, TIMEOUT, 0, LocalDateTime::now, null);
			assertTrue(balance.isUnanimous());
			// The consensus address carries the source's tag 7, although the query had it zeroed.
			assertArrayEquals(source.address, balance.getAddressConsensus());
			assertEquals(BigInteger.valueOf(10000), balance.getBalanceConsensus());

			ResolveConsensus resolve = NetworkUtils.resolve(tag, nodes, 3, TIMEOUT, TIMEOUT, 0, LocalDateTime::now, null);
			assertArrayEquals(source.address, resolve.getAddressConsensus());
			// An unknown tag gives a consensus with no address rather than an exception.
			assertNull(NetworkUtils.resolve(Fixtures.tag(8), nodes, TIMEOUT, TIMEOUT, 0, LocalDateTime::now, null).getAddressConsensus());

			Transaction tx = Fixtures.pay(source, 10000, destination.address, change.address, 3000, Fixtures.FEE);
			// send returns the number of nodes that took the datagram, one here.
			assertEquals(1, NetworkUtils.send(tx.toDatagram(), List.of(nodes.get(0)), TIMEOUT, TIMEOUT, 0, null));
			// the ledger is shared: a second node refuses the spent source
			assertEquals(0, NetworkUtils.send(tx.toDatagram(), List.of(nodes.get(1)), TIMEOUT, TIMEOUT, 0, null));

			// The destination holds 3000, and the tag now points at the change holding 10000 −
			// 3000 − 500 = 6500.
			assertEquals(BigInteger.valueOf(3000),
					NetworkUtils.balance(destination.address, nodes, TIMEOUT, TIMEOUT, 0, LocalDateTime::now, null).getBalanceConsensus());
			resolve = NetworkUtils.resolve(tag, nodes, TIMEOUT, TIMEOUT, 0, LocalDateTime::now, null);
			assertArrayEquals(change.address, resolve.getAddressConsensus());
			assertEquals(BigInteger.valueOf(6500), resolve.getBalanceConsensus());
		}
	}

	@Test
	void sessionsToANodeThatNeverAnswersAreClosed() throws Exception {
		// This socket accepts connections through its backlog but never reads or writes, so each
		// request waits out the 300 ms read timeout.
		try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
			List<Node> nodes = List.of(new NodeImpl("127.0.0.1", silent.getLocalPort()));
			Duration read = Duration.ofMillis(300);

			// peers lets the timeout escape as SocketTimeoutException; state, balance and resolve
			// below return without throwing.
			assertThrows(SocketTimeoutException.class, () -> NetworkUtils.peers(nodes.get(0), TIMEOUT, read, 0, null, new HashSet<>()));
			// After each call the waiting connection is accepted and must reach its end of stream.
			assertClosedByTheWallet(silent);
			NetworkUtils.state(nodes, TIMEOUT, read, 0, LocalDateTime::now, null);
			assertClosedByTheWallet(silent);
			NetworkUtils.balance(Fixtures.account(null).address, nodes, TIMEOUT, read, 0, LocalDateTime::now, null);
			assertClosedByTheWallet(silent);
			NetworkUtils.resolve(Fixtures.tag(9), nodes, TIMEOUT, read, 0, LocalDateTime::now, null);
			assertClosedByTheWallet(silent);
		}
	}

	/**
	 * The node's side of the connection reads the request up to its end, which comes only once the
	 * wallet has closed the session.
	 */
	private static void assertClosedByTheWallet(ServerSocket node) throws Exception {
		try (Socket accepted = node.accept()) {
			// A one-second read timeout makes readAllBytes throw if the wallet left the session
			// open, so the assertion fails instead of hanging.
			accepted.setSoTimeout(1000);
			assertDoesNotThrow(() -> accepted.getInputStream().readAllBytes(), "session left open");
		}
	}
}
