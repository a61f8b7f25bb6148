/*
 * Tests how NetworkUtils reads a core IP list and downloads it over HTTP. The first parse yields
 * bare addresses in file order and keeps duplicates. The second parse pairs each address with a
 * port and collects them into the caller's set. The download test serves the list from a local
 * HttpServer on loopback and checks both the success case and a 404.
 */
package org.draderen.protocol.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.draderen.protocol.network.node.Node;
import org.draderen.protocol.network.node.NodeImpl;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class NodeListTest {

	/**
	 * Holds a comment, a blank line, trailing text after a tab, a padded address, a commented-out
	 * address and a repeat, so one list covers each skipping rule.
	 */
	private static final String CORE_IP_LIST = "# core nodes\n\n10.0.0.1\t2095 main\n  10.0.0.2  \n#10.0.0.3\n10.0.0.1\n";

	@Test
	void coreIpListGivesDistinctNodes() throws Exception {
		List<String> ips = NetworkUtils.parseNodes(CORE_IP_LIST.getBytes(StandardCharsets.UTF_8), new ArrayList<>());
		assertEquals(List.of("10.0.0.1", "10.0.0.2", "10.0.0.1"), ips);

		Set<Node> nodes = NetworkUtils.parseNodes(ips, 2095, new LinkedHashSet<>());
		assertEquals(List.of(new NodeImpl("10.0.0.1", 2095), new NodeImpl("10.0.0.2", 2095)), new ArrayList<>(nodes));
	}

	@Test
	void coreIpListIsDownloaded() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when building the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/coreip.lst");
			byte[] body = (found ? CORE_IP_LIST : "no such list").getBytes(StandardCharsets.UTF_8);
			// Any path other than /coreip.lst gets a 404 with the body "no such list", which the
			// test expects to appear in the exception message.
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertArrayEquals(CORE_IP_LIST.getBytes(StandardCharsets.UTF_8), NetworkUtils.downloadCoreipList(new URL(base + "/coreip.lst")));
			Exception e = assertThrows(Exception.class, () -> NetworkUtils.downloadCoreipList(new URL(base + "/missing")));
			assertTrue(e.getMessage().equals("HTTP error 404 - no such list"), e.getMessage());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
