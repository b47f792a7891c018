package com.daltevo.ipchat.gui.pc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.JTextArea;

import com.daltevo.ipchat.env.GlobalVars;

import org.apache.mina.core.service.IoService;
import org.apache.mina.core.session.IoSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Presence, sending and receiving against the running program: peers are plain sockets on
 * 127.0.0.2 (UDP friend), 127.0.0.3 (TCP friend) and 127.0.0.9 (stranger) that speak IPMsg
 * frames by hand.
 */
public class ChatTest {

	/** One frame a peer received, with where it came from and how to answer it. */
	static class Frame {
		/**
		 * Decoded as UTF-8 from one datagram or one TCP read; one TCP read can hold part of a
		 * frame or more than one frame.
		 */
		String text;
		/**
		 * Set only for UDP frames; answer() replies to this address.
		 */
		SocketAddress from;
		/**
		 * Set only for TCP frames; answer() writes back on this same connection.
		 */
		Socket tcp;
	}

	static int appPort;
	/**
	 * Shared by both fake friends; they differ by address, so both binds succeed.
	 */
	static int peerPort;
	static DatagramSocket udpPeer;
	static ServerSocket tcpPeer;
	/**
	 * Filled by the receive threads and drained by next().
	 */
	static final BlockingQueue<Frame> udpFrames = new LinkedBlockingQueue<>();
	static final BlockingQueue<Frame> tcpFrames = new LinkedBlockingQueue<>();
	static MainFrame frame;

	@BeforeClass
	public static void startProgramAndPeers() throws Exception {
		appPort = AppRun.freePort();
		peerPort = AppRun.freePort();
		udpPeer = new DatagramSocket(new InetSocketAddress("127.0.0.2", peerPort));
		tcpPeer = new ServerSocket(peerPort, 5, InetAddress.getByName("127.0.0.3"));
		daemon(() -> {
			while (true) {
				DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
				// Blocks until a datagram arrives; closing udpPeer in closePeers makes this throw,
				// and daemon() ends the thread.
				udpPeer.receive(p);
				Frame f = new Frame();
				f.text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				f.from = p.getSocketAddress();
				udpFrames.add(f);
			}
		});
		daemon(() -> {
			while (true) {
				Socket s = tcpPeer.accept();
				// Each accepted connection gets its own reader thread, so several open connections
				// are read at once.
				daemon(() -> {
					InputStream in = s.getInputStream();
					byte[] buf = new byte[4096];
					// A read of -1 when the program closes the connection ends the loop.
					for (int n; (n = in.read(buf)) > 0;) {
						Frame f = new Frame();
						f.text = new String(buf, 0, n, StandardCharsets.UTF_8);
						f.tcp = s;
						tcpFrames.add(f);
					}
				});
			}
		});
		// socket_protocol.non_file picks the transport for each friend, UDP for u1 and TCP for t1,
		// while both list the same peerPort.
		AppRun.writeData(appPort, "[{\"uuid\":\"u1\",\"ip\":\"127.0.0.2\",\"memo\":\"bob udp\",\"socket_listen_port\":\"" + peerPort
				+ "\",\"socket_protocol.non_file\":\"udp\"},{\"uuid\":\"t1\",\"ip\":\"127.0.0.3\",\"memo\":\"bob tcp\","
				+ "\"socket_listen_port\":\"" + peerPort + "\",\"socket_protocol.non_file\":\"tcp\"}]");
		frame = AppRun.start();
	}

	@AfterClass
	public static void closePeers() throws Exception {
		udpPeer.close();
		tcpPeer.close();
	}

	interface Body {
		void run() throws Exception;
	}

	/**
	 * Daemon threads do not keep the JVM alive after the tests; their exceptions come from closed
	 * sockets and are dropped.
	 */
	static void daemon(Body body) {
		Thread t = new Thread(() -> {
			try {
				body.run();
			} catch (Exception closed) {
				// the peer socket was closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Waits for the next frame carrying command number cmd, skipping resends of others. */
	static Frame next(BlockingQueue<Frame> q, long cmd) throws Exception {
		// Frames with other commands are taken off the queue and discarded, not put back.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Frame f = q.poll(500, TimeUnit.MILLISECONDS);
			// For "1:501:bob:hostb:3:..." split gives version, packet number, user, host, command,
			// so index 4 is 3; colons inside the content come later and do not shift it.
			if (f != null && Long.parseLong(f.text.split(":")[4]) == cmd) {
				return f;
			}
		}
		throw new AssertionError("no frame with command " + cmd);
	}

	static void udpSend(DatagramSocket from, String frameText, String charset) throws Exception {
		byte[] b = frameText.getBytes(charset);
		from.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", appPort)));
	}

	static void answer(Frame to, String frameText) throws Exception {
		byte[] b = frameText.getBytes(StandardCharsets.UTF_8);
		// A reply follows the path of the frame it answers: the same TCP connection, or a datagram
		// back to the sender's address.
		if (to.tcp != null) {
			to.tcp.getOutputStream().write(b);
		} else {
			udpPeer.send(new DatagramPacket(b, b.length, to.from));
		}
	}

	static JTable friendTable() throws Exception {
		// Tables are told apart by column count, 9 for the friend list and 3 for the chat history.
		return AppRun.onEdt(() -> AppRun.find(frame.getContentPane(), JTable.class).stream()
				.filter(t -> t.getColumnCount() == 9).findFirst().get());
	}

	static void select(int row) throws Exception {
		JTable friends = friendTable();
		AppRun.onEdt(() -> {
			friends.setRowSelectionInterval(row, row);
			return null;
		});
	}

	/** The chat history of the selected row; call it on the event thread. */
	static JTable historyTable() {
		return AppRun.find(frame.getContentPane(), JTable.class).stream().filter(t -> t.getColumnCount() == 3).findFirst().get();
	}

	/** Waits until the chat history of the selected row shows text in its message column. */
	static void waitForHistory(String text) throws Exception {
		// waitFor runs this on the event thread and retries while it returns null.
		AppRun.waitFor(() -> {
			JTable his = historyTable();
			for (int r = 0; r < his.getRowCount(); r++) {
				if (String.valueOf(his.getValueAt(r, 1)).contains(text)) {
					return true;
				}
			}
			return null;
		});
	}

	static void typeAndSend(int row, String text) throws Exception {
		select(row);
		AppRun.onEdt(() -> {
			// The first JTextArea in the tree is used as the message input.
			AppRun.find(frame.getContentPane(), JTextArea.class).get(0).setText(text);
			AppRun.button(frame.getContentPane(), "Send").doClick();
			return null;
		});
	}

	@Test
	public void presenceIsAnnouncedAndAnswered() throws Exception {
		// The program announces itself to both friends after start; the UDP copy is kept so it can
		// be answered.
		Frame entry = next(udpFrames, 8388609L);
		assertTrue(entry.text, entry.text.contains(":8388609:me\0home\0"));
		next(tcpFrames, 8388609L);
		// Answering with command 3 and Bob\0Dev\0 fills row 1: nick in column 4 and group in
		// column 3, with ip and host in columns 6 and 7.
		answer(entry, "1:501:bob:hostb:3:Bob\0Dev\0\n");
		JTable friends = friendTable();
		AppRun.waitFor(() -> "Bob".equals(friends.getValueAt(1, 4)) ? true : null);
		assertEquals(Arrays.asList("Dev", "127.0.0.2", "hostb"), AppRun.onEdt(() -> Arrays.asList(
				friends.getValueAt(1, 3), friends.getValueAt(1, 6), friends.getValueAt(1, 7))));

		// A presence frame from a known friend must be answered with command 16777219, again
		// carrying me and home.
		udpSend(udpPeer, "1:502:bob:hostb:8388609:Bob\0Dev\0\n", "utf-8");
		Frame ans = next(udpFrames, 16777219L);
		assertTrue(ans.text, ans.text.contains(":me\0home\0"));
	}

	@Test
	public void udpMessageIsAcknowledged() throws Exception {
		typeAndSend(1, "hello 你好");
		Frame msg = next(udpFrames, 8388896L);
		assertTrue(msg.text, msg.text.endsWith(":8388896:hello 你好\0"));
		// The history shows the pending state until the answer; the command-33 reply echoes field
		// 1, the packet number of the sent frame, which turns the pending entry into the tick.
		waitForHistory("sent and wait response");
		answer(msg, "1:601:bob:hostb:33:" + msg.text.split(":")[1] + "\0");
		waitForHistory("√");
		// socket.idle_ms_for_non_file in the shipped app.json
		assertEquals(Collections.singleton(20000L), GlobalVars.gIoSessionListOfUdpClientConnector.stream()
				.map(s -> s.getConfig().getBothIdleTimeInMillis()).collect(Collectors.toSet()));
		// The input is cleared once the message is sent.
		assertEquals("", AppRun.onEdt(() -> AppRun.find(frame.getContentPane(), JTextArea.class).get(0).getText()));
	}

	@Test
	public void tcpMessageIsAcknowledged() throws Exception {
		typeAndSend(2, "over tcp");
		Frame msg = next(tcpFrames, 8388896L);
		assertTrue(msg.text, msg.text.endsWith(":8388896:over tcp\0"));
		answer(msg, "1:701:bob:hostb:33:" + msg.text.split(":")[1] + "\0");
		waitForHistory("√");

		// the peer drops the connection: the next send connects anew and the old connector is released
		msg.tcp.close();
		typeAndSend(2, "again");
		assertTrue(next(tcpFrames, 8388896L).text.endsWith(":again\0"));
		// Every session that is no longer connected must belong to a disposed service, so a
		// dropped connection leaves no live connector behind.
		List<IoService> closed = GlobalVars.gIoSessionListOfUdpClientConnector.stream().filter(s -> !s.isConnected())
				.map(IoSession::getService).collect(Collectors.toList());
		assertFalse(closed.isEmpty());
		assertTrue(closed.stream().allMatch(IoService::isDisposed));
	}

	@Test
	public void messagesFromFriendAndStrangerAreAnsweredAndCounted() throws Exception {
		// An unprompted message from the UDP friend must be answered with command 33 echoing its
		// packet number 801.
		udpSend(udpPeer, "1:801:bob:hostb:8388896:are you there\0", "utf-8");
		assertTrue(next(udpFrames, 33L).text.endsWith(":33:801\0"));
		select(1);
		JTable friends = friendTable();
		// Column 0 counts this friend's messages; one message gives 1.
		AppRun.waitFor(() -> Integer.valueOf(1).equals(friends.getValueAt(1, 0)) ? true : null);
		waitForHistory("are you there");

		try (DatagramSocket stranger = new DatagramSocket(new InetSocketAddress("127.0.0.9", 0))) {
			// an entry with an empty group name, then at once a message with no UTF-8 option:
			// the content is read in socket.text_msg.default_encoding (GBK)
			udpSend(stranger, "1:800:eve:hoste:1:Eve\0\0\n", "utf-8");
			udpSend(stranger, "1:802:eve:hoste:288:陌生人你好\0", "GBK");
			DatagramPacket p = new DatagramPacket(new byte[512], 512);
			stranger.setSoTimeout(10000);
			stranger.receive(p);
			// The entry is answered first, with command 16777219, and the message is acknowledged
			// next, with 33:802.
			assertTrue(new String(p.getData(), 0, p.getLength(), "utf-8").contains(":16777219:me\0home\0"));
			stranger.receive(p);
			assertTrue(new String(p.getData(), 0, p.getLength(), "utf-8").endsWith(":33:802\0"));
		}
		select(0);
		waitForHistory("陌生人你好");
		// The stranger's user name shows in column 8 and host in column 7 of row 0.
		AppRun.waitFor(() -> "eve".equals(friends.getValueAt(0, 8)) && "hoste".equals(friends.getValueAt(0, 7)) ? true : null);
	}

	@Test
	public void longHistoryJumpedToTheEndGetsItsRenderers() throws Exception {
		// A UDP socket on the TCP friend's address: the messages from it land in row 2's history,
		// as the later select(2) expects.
		try (DatagramSocket bobTcp = new DatagramSocket(new InetSocketAddress("127.0.0.3", 0))) {
			// 40 messages make the history longer than its visible area, so jumping to the end
			// reaches rows never rendered before.
			for (int i = 0; i < 40; i++) {
				udpSend(bobTcp, "1:" + (1100 + i) + ":bob:hostb:8388896:note " + i + "\0", "utf-8");
			}
		}
		select(2);
		waitForHistory("note 39");
		AppRun.onEdt(() -> {
			JTable his = historyTable();
			int last = his.getRowCount() - 1;
			his.scrollRectToVisible(his.getCellRect(last, 1, true));
			// Getting the renderer of the last row must not throw once it is scrolled into view.
			return his.getCellRenderer(last, 1);
		});
	}

	@Test
	public void longTcpMessageArrivesWhole() throws Exception {
		// 2000 copies of "line" with single spaces make 9,999 characters, and " the end" brings it
		// to 10,007, all sent in one write; the history must show the tail.
		String text = String.join(" ", Collections.nCopies(2000, "line")) + " the end";
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress("127.0.0.3", 0));
			s.connect(new InetSocketAddress("127.0.0.1", appPort));
			s.getOutputStream().write(("1:901:bob:hostb:8388896:" + text + "\0").getBytes(StandardCharsets.UTF_8));
			select(2);
			waitForHistory("the end");
		}
	}
}
