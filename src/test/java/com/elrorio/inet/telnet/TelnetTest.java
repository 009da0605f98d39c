package com.elrorio.inet.telnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class TelnetTest {
	private static final int IAC = 255, WONT = 252, DO = 253, TERMINAL_TYPE = 24;

	/**
	 * One telnet login: asks the client for its terminal type (IAC DO 24), then prompts
	 * "login: ", "Password: " and "$ "; "add A B" prints the sum. The option reply it got is kept.
	 */
	private static void serve(ServerSocket ss, AtomicReference<byte[]> optionReply) {
		try (Socket s = ss.accept()) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			out.write(new byte[] {(byte) IAC, (byte) DO, TERMINAL_TYPE});
			say(out, "login: ");
			String user = line(in, optionReply);
			say(out, "Password: ");
			String password = line(in, optionReply);
			if (!user.equals("tester") || !password.equals("s3cret")) {
				say(out, "Login incorrect\r\n");
				return;
			}
			say(out, "Welcome\r\n$ ");
			for (String cmd = line(in, optionReply); cmd != null; cmd = line(in, optionReply)) {
				String[] w = cmd.split(" ");
				say(out, (w[0].equals("add") ? String.valueOf(Integer.parseInt(w[1]) + Integer.parseInt(w[2])) : "unknown command") + "\r\n$ ");
			}
		} catch (Exception e) {
			// the client hung up
		}
	}

	private static void say(OutputStream out, String text) throws Exception {
		out.write(text.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	/** A line without its CR/LF; telnet commands (IAC verb option) are taken out and the last one kept. */
	private static String line(InputStream in, AtomicReference<byte[]> optionReply) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1; c = in.read()) {
			if (c == IAC) {
				optionReply.set(new byte[] {(byte) c, (byte) in.read(), (byte) in.read()});
			} else if (c == '\n') {
				return b.toString("US-ASCII").replace("\r", "");
			} else {
				b.write(c);
			}
		}
		return null;
	}

	@Test(timeout = 60000)
	public void logsInRunsACommandAndRefusesTheOffer() throws Exception {
		AtomicReference<byte[]> optionReply = new AtomicReference<>();
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread peer = new Thread(() -> serve(ss, optionReply));
			peer.setDaemon(true);
			peer.start();

			TelnetSession session = new TelnetSession("127.0.0.1", ss.getLocalPort(), true);
			session.setLoginPrompt("login:");
			session.setPasswordPrompt("Password:");
			session.setShellPrompt("$ ");
			session.connect("tester", "s3cret", 20000);
			try {
				String out = session.send("add 6 36", 20000);
				assertTrue(out, out.contains("42"));
			} finally {
				session.disconnect();
			}
			assertArrayEquals(new byte[] {(byte) IAC, (byte) WONT, TERMINAL_TYPE}, optionReply.get());
		}
	}

	/** A line ends where its terminator stands whole, not where the terminator's characters came one by one. */
	@Test
	public void readLineEndsAtTheWholeTerminator() throws Exception {
		TelnetInputStream in = new TelnetInputStream(null, new ByteArrayInputStream("cost $5 each$ next".getBytes(StandardCharsets.US_ASCII)));
		assertEquals("cost $5 each$ ", in.readLine(new String[] {"$ "}));
		in = new TelnetInputStream(null, new ByteArrayInputStream("cost $5 each$ next".getBytes(StandardCharsets.US_ASCII)));
		assertEquals("cost $5 each$ ", in.readBlock(new String[] {"$ "}));
	}
}
