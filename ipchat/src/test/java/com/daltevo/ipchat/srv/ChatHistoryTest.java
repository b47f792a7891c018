/*
 * Writes a friends.json with one friend and inits GlobalVars, then saves three messages through
 * saveChatHisDataList: two recent ones and one dated long ago. The old one goes to its own monthly
 * file, through a service whose file-name choice is overridden. getChatHisDataList searches then
 * check the time range, the nick and content filters, newest-first order and the fields stored
 * with each message.
 */
package com.daltevo.ipchat.srv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daltevo.ipchat.dbmodel.generated.TtMessage;
import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgSendSrv;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_SENDMSG;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgSendInfo;
import com.daltevo.ipchat.net.vo.PcNodeWithRuntimeInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * Messages saved by the background thread's path are found again by the log viewer's search.
 */
public class ChatHistoryTest {

	@Test
	public void searchFiltersByTimeNickAndContentNewestFirst() throws Exception {
		File dataDir = Files.createTempDirectory("ipchat-his").toFile();
		Files.copy(Paths.get("../data/app.json"), new File(dataDir, "app.json").toPath());
		Files.write(new File(dataDir, "friends.json").toPath(),
				"[{\"uuid\":\"f1\",\"ip\":\"127.0.0.2\",\"memo\":\"bob\",\"socket_listen_port\":\"2426\"}]".getBytes("utf-8"));
		LocalDataFileSrv lds = new LocalDataFileSrv(dataDir);
		GlobalVars.init(lds);
		PcNodeWithRuntimeInfo bob = GlobalVars.gFriendListNotIncludeStranger[0];
		// The nick is stored with each saved message; the later search for "Bob" finds it as part
		// of "Bobby".
		bob.remoteUserNickName = "Bobby";

		IpMsgData older = message(bob, "lunch at noon", LocalDateTime.now().minusMinutes(5));
		IpMsgData newer = message(bob, "see you", LocalDateTime.now());
		lds.saveChatHisDataList(Arrays.asList(older, newer), new HashMap<String, TtMessage>());

		// a file of a month long past, written the same way
		IpMsgData past = message(bob, "lunch last year", LocalDateTime.of(2001, 3, 4, 5, 6, 7));
		// Every save through this service goes to the old message's monthly file, whatever time
		// the service passes in.
		GlobalVars.gLocalDataSrv = new LocalDataFileSrv(dataDir) {
			@Override
			public String getChatHisFileName(LocalDateTime d) {
				return super.getChatHisFileName(past.createTime);
			}
		};
		GlobalVars.gLocalDataSrv.saveChatHisDataList(Arrays.asList(past), new HashMap<String, TtMessage>());
		// The file name carries the year and month of the old message.
		assertTrue(new File(dataDir, "chat_history-200103.json").exists());

		LocalDateTime from = LocalDateTime.now().minusDays(1);
		LocalDateTime to = LocalDateTime.now().plusDays(1);
		// Null nick and content mean no filter; the one-day window leaves out the old file's
		// message.
		List<TtMessage> all = lds.getChatHisDataList(from, to, 0, 20, null, null);
		assertEquals(2, all.size());
		assertEquals("see you", all.get(0).msgContent);
		assertEquals("Bobby", all.get(0).userNickName);
		assertEquals("send", all.get(0).direction);
		// bob has no socket_protocol.non_file: the packet's own transport is kept
		assertEquals("udp", all.get(0).strSocketProtocol);

		// "Bob" matches the nick Bobby and "lunch" only the older recent message.
		assertEquals(1, lds.getChatHisDataList(from, to, 0, 20, "Bob", "lunch").size());
		assertEquals(0, lds.getChatHisDataList(from, to, 0, 20, "Alice", null).size());
		assertEquals(0, lds.getChatHisDataList(from, to, 0, 20, null, "dinner").size());

		// The wider range reaches the old file; newest first puts its message second.
		List<TtMessage> wide = lds.getChatHisDataList(LocalDateTime.of(2000, 1, 1, 0, 0), to, 0, 20, null, "lunch");
		assertEquals(2, wide.size());
		assertEquals("lunch last year", wide.get(1).msgContent);
	}

	private IpMsgData message(PcNodeWithRuntimeInfo friend, String text, LocalDateTime time) throws Exception {
		IpMsgData d = new IpMsgSendSrv().createData("127.0.0.2", 2426, 8388896L, true);
		((IpMsgSendInfo) d.mSendInfo).friendToSend = friend;
		((IpMsgDataAdditional_SENDMSG) d.mAdditional).strMsgContent = text;
		d.createTime = time;
		return d;
	}
}
