/*
 * Runs frames from IpMsgSendSrv through IpMsgDataEncoder and IpMsgDataDecoder on a
 * ProtocolCodecSession, the MINA session for driving codecs without a network. GlobalVars is set
 * once per class from a temporary copy of the shipped app.json before any frame is created.
 * roundTrip encodes a frame, takes the buffer from the encoder queue, decodes it and checks that
 * packet key, command and user name survive. Other tests build raw bytes by hand to check the
 * default-encoding fallback, waiting on a partial header and dropping a bad command.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgSendSrv;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_ANSENTRY;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_BR_ENTRY;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_BR_EXIT;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_RECVMSG;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_SENDMSG;
import com.daltevo.ipchat.srv.LocalDataFileSrv;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Frames built by IpMsgSendSrv go through the encoder and decoder the MINA chain uses, on a
 * session whose peer is 127.0.0.2.
 */
public class IpMsgDataCodecTest {

	/**
	 * Replaced before each test and again inside tests, so the codec output queues start empty.
	 */
	ProtocolCodecSession session;
	IpMsgDataEncoder encoder = new IpMsgDataEncoder(false, true);
	IpMsgDataDecoder decoder = new IpMsgDataDecoder(true, true);

	@BeforeClass
	public static void initApp() throws Exception {
		File dataDir = Files.createTempDirectory("ipchat-codec").toFile();
		Files.copy(Paths.get("../data/app.json"), new File(dataDir, "app.json").toPath());
		GlobalVars.init(new LocalDataFileSrv(dataDir));
	}

	@Before
	public void newSession() {
		session = new ProtocolCodecSession();
		session.setRemoteAddress(new InetSocketAddress("127.0.0.2", 2426));
		session.setLocalAddress(new InetSocketAddress("127.0.0.1", 2425));
	}

	private IpMsgData roundTrip(IpMsgData sent) throws Exception {
		encoder.encode(session, sent, session.getEncoderOutput());
		// The encoder writes its output to the session queue; poll takes it out for decoding.
		IpMsgData got = decodeOne((IoBuffer) session.getEncoderOutputQueue().poll());
		assertEquals(sent.mHeader.strMsgKey, got.mHeader.strMsgKey);
		assertEquals(sent.mHeader.lSentCmd, got.mHeader.lSentCmd);
		assertEquals(sent.mHeader.strUserNameInHeader, got.mHeader.strUserNameInHeader);
		// Confirms the decoded object is marked as received, unlike the one that was built for
		// sending.
		assertTrue(got.isReceivedData());
		return got;
	}

	/** Decodes one received frame, additional section included. */
	private IpMsgData decodeOne(IoBuffer frame) throws Exception {
		decoder.decode(session, frame, session.getDecoderOutput());
		IpMsgData got = (IpMsgData) session.getDecoderOutputQueue().poll();
		// decode leaves the additional section unparsed until decodeAdditionalForRecv is called.
		got.decodeAdditionalForRecv();
		return got;
	}

	private IpMsgData create(long cmd) throws Exception {
		return new IpMsgSendSrv().createData("127.0.0.2", 2426, cmd, true);
	}

	@Test
	public void entryAnswerAndExitKeepNickAndGroup() throws Exception {
		// Each of the three commands yields a BR_ENTRY additional section, as the cast below
		// requires.
		for (long cmd : new long[] { 8388609L, 8388611L, 8388610L }) {
			IpMsgData sent = create(cmd);
			IpMsgDataAdditional_BR_ENTRY a = (IpMsgDataAdditional_BR_ENTRY) sent.mAdditional;
			a.strNickNameInAdditionalSection1 = "Zoë";
			// A colon in the group and a non-ASCII letter in the nick must pass through the
			// colon-separated frame intact.
			a.strGroupNameInAdditionalSection1 = "dev:ops";
			// A fresh session for each command keeps one round trip from seeing another's output.
			newSession();
			IpMsgDataAdditional_BR_ENTRY b = (IpMsgDataAdditional_BR_ENTRY) roundTrip(sent).mAdditional;
			assertEquals(a.getClass(), b.getClass());
			assertEquals("Zoë", b.strNickNameInAdditionalSection1);
			assertEquals("dev:ops", b.strGroupNameInAdditionalSection1);
			// The second-section group stays home whatever is set in the first section.
			assertEquals("home", b.strGroupNameInAdditionalSection2);
		}
		newSession();
		// An empty group name between two NULs must still decode, with the nick intact.
		IpMsgData noGroup = decodeOne(IoBuffer.wrap("1:79:ann:hosta:1:Ann\0\0\n".getBytes("utf-8")));
		assertEquals("Ann", ((IpMsgDataAdditional_BR_ENTRY) noGroup.mAdditional).strNickNameInAdditionalSection1);
		assertTrue(create(3L).mAdditional instanceof IpMsgDataAdditional_ANSENTRY);
		assertTrue(create(2L).mAdditional instanceof IpMsgDataAdditional_BR_EXIT);
	}

	@Test
	public void sendMsgContentWithColonsAndNonAsciiSurvives() throws Exception {
		// Colons in the content must not be taken as header separators.
		IpMsgData sent = create(8388896L);
		((IpMsgDataAdditional_SENDMSG) sent.mAdditional).strMsgContent = "time: 10:30, 你好 ünï";
		IpMsgData got = roundTrip(sent);
		assertEquals("time: 10:30, 你好 ünï", ((IpMsgDataAdditional_SENDMSG) got.mAdditional).strMsgContent);
	}

	@Test
	public void recvMsgCarriesTheAcknowledgedKey() throws Exception {
		IpMsgData sent = create(33L);
		((IpMsgDataAdditional_RECVMSG) sent.mAdditional).responseMsg = "1234567";
		IpMsgData got = roundTrip(sent);
		assertEquals("1234567", ((IpMsgDataAdditional_RECVMSG) got.mAdditional).responseMsg);
	}

	@Test
	public void sendMsgWithoutUtf8OptionIsReadInTheDefaultEncoding() throws Exception {
		byte[] head = "1:77:bob:hostb:288:".getBytes("utf-8");
		byte[] body = "你好\0".getBytes("GBK");
		// flip sets the limit to the bytes written and the position to 0, so the decoder reads
		// from the start.
		IoBuffer in = IoBuffer.allocate(head.length + body.length).put(head).put(body).flip();
		IpMsgData got = decodeOne(in);
		// The body is GBK and the command here is 288, not the 8388896 the other send tests use,
		// so the decoder must read the text in the configured default encoding.
		assertEquals("你好", ((IpMsgDataAdditional_SENDMSG) got.mAdditional).strMsgContent);
	}

	@Test
	public void shortHeaderWaitsAndBadCommandIsDropped() throws Exception {
		IoBuffer part = IoBuffer.wrap("1:77:bob".getBytes("utf-8"));
		// The header stops after the user name; the decoder outputs nothing and waits for more
		// bytes.
		decoder.decode(session, part, session.getDecoderOutput());
		assertTrue(session.getDecoderOutputQueue().isEmpty());

		newSession();
		IoBuffer bad = IoBuffer.wrap("1:78:bob:hostb:abc:x".getBytes("utf-8"));
		try {
			decoder.decode(session, bad, session.getDecoderOutput());
			fail("a non-numeric command must not decode");
		} catch (Exception expected) {
			// the decoder reports the bad frame and consumes it
		}
		assertTrue(session.getDecoderOutputQueue().isEmpty());
		// The bad frame is consumed, so it is not decoded again.
		assertFalse(bad.hasRemaining());
	}
}
