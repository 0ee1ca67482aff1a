/*
 * Runs Transport over a real loopback connection: a server socket on a free port (0), a client
 * socket and the accepted end, all closed by try-with-resources.
 */
package com.ibm.tklm.keyserver.ekm.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.ibm.tklm.common.exception.KLMException;

/**
 * The framing of the key server's transport: 5-byte header, body length, body.
 */
public class TransportTest {

	@Test
	public void messageSentIsReceivedWithItsHeaderAndBody() throws Exception {
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("localhost", server.getLocalPort());
				Socket accepted = server.accept()) {
			Transport sender = new Transport(client);
			Transport receiver = new Transport(accepted);
			sender.open();
			receiver.open();
			// 0xFE checks that a byte above 127 survives the round trip unchanged.
			byte[] body = { 1, 2, 3, (byte) 0xFE };
			// Sending and then receiving in one thread works because this small message fits in
			// the socket buffers.
			sender.send(new TransportMessage(new MessageHeader((byte) 1, MessageHeader.CLI_MAJOR_TYPE, (short) 1), body));
			TransportMessage received = receiver.receive();
			assertEquals(MessageHeader.CLI_MAJOR_TYPE, received.getMessageHeader().getMajorType());
			assertEquals(1, received.getMessageHeader().getMinorType());
			assertArrayEquals(body, received.getMessageBody());
		}
	}

	@Test
	public void headerOfAnotherVersionIsRefused() throws Exception {
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("localhost", server.getLocalPort());
				Socket accepted = server.accept()) {
			Transport receiver = new Transport(accepted);
			receiver.open();
			OutputStream out = client.getOutputStream();
			// The stream is five header bytes followed by a length of zero. The body loop never
			// runs, so the expected KLMException must come from the header rather than from
			// waiting for body bytes.
			out.write(new byte[] { 2, 0, 1, 0, 1, 0, 0, 0, 0 });
			out.flush();
			try {
				receiver.receive();
				fail("version 2 is not a known header");
			} catch (KLMException expected) {
			}
		}
	}
}
