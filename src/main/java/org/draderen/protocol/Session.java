package org.draderen.protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * One TCP exchange with a node: connect, send a request datagram, read the reply datagram, close.
 */
public class Session implements AutoCloseable {

	private final String host;
	private final int port;
	private final Supplier<Short> idSupplier;
	private final Logger log;
	private Socket socket;

	/**
	 * @param log may be null
	 */
	public Session(String host, int port, Supplier<Short> idSupplier, Logger log) {
		this.host = host;
		this.port = port;
		this.idSupplier = idSupplier;
		this.log = log;
	}

	/**
	 * @param connectTimeout time allowed to open the connection
	 * @param readTimeout    time allowed for each read of the reply (SocketTimeoutException past it)
	 */
	public void connect(Duration connectTimeout, Duration readTimeout) throws IOException {
		// connect must come before send, which otherwise fails on a null socket.
		socket = new Socket();
		// A zero timeout means no limit, both here and in setSoTimeout below.
		socket.connect(new InetSocketAddress(host, port), (int) connectTimeout.toMillis());
		socket.setSoTimeout((int) readTimeout.toMillis());
	}

	/**
	 * Writes the request with a new id from the supplier (the request itself is left unchanged)
	 * and reads one reply of the datagram length.
	 */
	public Datagram send(Datagram request) throws IOException {
		byte[] out = request.serialize();
		short id = idSupplier.get();
		// The id goes in low byte first: id 0x1234 is written as 0x34, 0x12.
		out[Datagram.ID_OFFSET] = (byte) id;
		out[Datagram.ID_OFFSET + 1] = (byte) (id >> 8);
		if (log != null) {
			log.finest("Sending datagram " + id + " to " + host + ":" + port);
		}
		OutputStream os = socket.getOutputStream();
		os.write(out);
		os.flush();
		byte[] in = new byte[Datagram.LENGTH];
		// This blocks until the whole reply is in. It throws EOFException if the node closes
		// early, or a timeout if one read waits past readTimeout.
		new DataInputStream(socket.getInputStream()).readFully(in);
		return Datagram.of(in);
	}

	@Override
	public void close() throws IOException {
		// Closing before connect does nothing.
		if (socket != null) {
			socket.close();
		}
	}
}
