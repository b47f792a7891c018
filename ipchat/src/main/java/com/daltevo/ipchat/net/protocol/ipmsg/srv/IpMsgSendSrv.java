/*
 * Builds outgoing IP messenger packets and decides whether a packet should be sent again.
 * createData gives a fresh IpMsgData its destination, its command, a message key taken from the
 * millisecond clock, the configured nickname and the local host name. The online and offline
 * notices walk GlobalVars.gFriendListNotIncludeStranger and build one packet per friend. Each
 * packet gets the nickname and group name in its entry or exit section and is appended to
 * GlobalVars.gClientToBeSendDataList instead of being written to a socket here. needSend limits
 * resends by response, attempt count and an 8-second gap, and isUseUdpToSend reports the packet's
 * channel.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.srv;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.IpMsgConsts;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_BR_ENTRY;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_BR_EXIT;
import com.daltevo.ipchat.net.vo.PcNodeWithRuntimeInfo;
import com.daltevo.ipchat.srv.LocalDataSrv;
import com.daltevo.ipchat.srv.MessageSrv;
import com.daltevo.ipchat.srv.NetworkSrv;
import com.daltevo.ipchat.vo.AppConfigData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpMsgSendSrv {
	
	public IpMsgData createData(String msgToIpOrHostname, int msgToPort, long lSentCmd, boolean isSocketProtocolUdp) throws UnsupportedEncodingException, IOException {
		return createDataImpl(msgToIpOrHostname, msgToPort, lSentCmd, isSocketProtocolUdp);
	}

	/**
	 * Addresses the packet by the numeric IP of remoteIsa, not by a host name; an unresolved
	 * InetSocketAddress returns null from getAddress and fails here.
	 */
	public IpMsgData createData(InetSocketAddress remoteIsa, long lSentCmd, boolean isSocketProtocolUdp) throws UnsupportedEncodingException, IOException {
		String remoteIp = remoteIsa.getAddress().getHostAddress();
		int remotePort = remoteIsa.getPort();
		return createDataImpl(remoteIp, remotePort, lSentCmd, isSocketProtocolUdp);
	}

	/**
	 * Shared by both createData overloads. The IpMsgData constructor builds mAdditional from a
	 * header that already holds lSentCmd, so the command passed in here is the one that section is
	 * made for.
	 */
	private IpMsgData createDataImpl(String msgToIpOrHostname, int msgToPort, long lSentCmd, boolean isSocketProtocolUdp)
			throws UnsupportedEncodingException, IOException {
		Logger log = LoggerFactory.getLogger(IpMsgSendSrv.class);
		AppConfigData acd = GlobalVars.gLocalDataSrv.getAppConfigData();

		boolean bIsReceivedData = false;
		IpMsgData d = new IpMsgData(bIsReceivedData, lSentCmd, isSocketProtocolUdp);

		//+SendInfo.init
		d.mHeader.lSentCmd = lSentCmd;
		d.mSendInfo.remoteHostNameOrIpToSend = msgToIpOrHostname;
		d.remoteHostPort = msgToPort;

		//+创建头
		d.mHeader.strProtocolVersion = "1";
		// Decimal millisecond clock reading, e.g. a clock of 1234567 ms gives the key "1234567";
		// two packets created in the same millisecond get the same key.
		d.mHeader.strMsgKey = "" + new Date().getTime();
		d.mHeader.strUserNameInHeader = acd.nickName;
		// Looked up on every call; getLocalHost throws UnknownHostException, an IOException, when
		// the local name cannot be resolved.
		d.mHeader.strHostNameInHeader = InetAddress.getLocalHost().getHostName();

		return d;
	}

	public void sendOnlineMsgToAll() throws IOException {
		Logger log = LoggerFactory.getLogger(IpMsgSendSrv.class);
		log.info("sendOnlineMsgToAll begin");
		PcNodeWithRuntimeInfo[] friendArr = GlobalVars.gFriendListNotIncludeStranger;
		// Friends are handled one after another, so an IOException for one friend ends the loop
		// and no later friend gets a packet.
		for (PcNodeWithRuntimeInfo n: friendArr) {
			sendOnlineMsgToOneFriend(n);
		}
		log.info("sendOnlineMsgToAll end");
	}

	/**
	 * Fixes only the command value and hands off to the shared online/offline path.
	 */
	public void sendOnlineMsgToOneFriend(PcNodeWithRuntimeInfo n) throws UnsupportedEncodingException, IOException {
		long lCmd = IpMsgConsts.IPMSG_BR_ENTRY | IpMsgConsts.IPMSG_UTF8OPT;
		sendOnlineOrOfflineMsgToOneFriend(lCmd, n);
	}

	/**
	 * Shared path for the online and offline notices, which differ only in lCmd. A friend
	 * with no recorded IPs, or whose picked IP belongs to this machine, is skipped without error.
	 */
	private void sendOnlineOrOfflineMsgToOneFriend(long lCmd, PcNodeWithRuntimeInfo friend) throws UnsupportedEncodingException, IOException {
		Logger log = LoggerFactory.getLogger(IpMsgSendSrv.class);
		log.info("sendMsgToOneFriends begin:" + friend.multiRemoteHostIps);
		AppConfigData acd = GlobalVars.gLocalDataSrv.getAppConfigData();
		NetworkSrv ns = new NetworkSrv();
		PcNodeWithRuntimeInfo n = friend;
		if (StringUtils.isEmpty(n.multiRemoteHostIps)) {
			return;
		}
		String nickName = new IpMsgProtocolSrv().GetNickNameEx();
		String groupName = acd.groupName;
		// pickOneRemoteHostIp is called again when the packet is built, so the local-machine check
		// and the packet's target come from separate calls.
		String ip = n.pickOneRemoteHostIp();
		log.info("try notify ip:" + ip + " that i am offline");
		if (ns.isIpOfLocalMachine(ip)) {
			return;
		}

		// The friend's non-file socket protocol entry decides UDP or TCP; how a missing entry is
		// treated is up to MessageSrv.isUdpProtocol.
		String strSocketProtocol = friend.dataMap.get(LocalDataSrv.FRIENDS_KEY_SOCKET_PROTOCOL_NON_FILE);
		boolean isSocketProtocolUdp = new MessageSrv().isUdpProtocol(strSocketProtocol);
		IpMsgData outMsg = createData(n.pickOneRemoteHostIp(), n.socketAddrPort, lCmd, isSocketProtocolUdp);
		// Replaces the raw config nickname that createData put in the header with the value from
		// GetNickNameEx.
		outMsg.mHeader.strUserNameInHeader = nickName;
		IpMsgDataAdditional en = outMsg.mAdditional;
		if (en == null) {
			log.info("stop");
		}
		// BR_EXIT extends BR_ENTRY, so this first test also matches exit sections. A null section
		// matches neither test and is queued without the names.
		if (en instanceof IpMsgDataAdditional_BR_ENTRY) {
			IpMsgDataAdditional_BR_ENTRY en2 = (IpMsgDataAdditional_BR_ENTRY) en;
			en2.strNickNameInAdditionalSection1 = nickName;
			en2.strGroupNameInAdditionalSection1 = groupName;
		} else if (en instanceof IpMsgDataAdditional_BR_EXIT) {
			IpMsgDataAdditional_BR_EXIT en2 = (IpMsgDataAdditional_BR_EXIT) en;
			en2.strNickNameInAdditionalSection1 = nickName;
			en2.strGroupNameInAdditionalSection1 = groupName;
		}
		GlobalVars.gClientToBeSendDataList.add(outMsg);
		log.info("sendMsgToOneFriends end");
	}

	public void sendOfflineMsgToAll() throws IOException {
		Logger log = LoggerFactory.getLogger(IpMsgSendSrv.class);
		log.info("sendOfflineMsg begin");
		PcNodeWithRuntimeInfo[] friendArr = GlobalVars.gFriendListNotIncludeStranger;
		for (PcNodeWithRuntimeInfo n: friendArr) {
			sendOfflineMsgToOneFriend(n);
		}
		log.info("sendOfflineMsg end");
	}

	private void sendOfflineMsgToOneFriend(PcNodeWithRuntimeInfo n) throws UnsupportedEncodingException, IOException {
		long lCmd = IpMsgConsts.IPMSG_BR_EXIT | IpMsgConsts.IPMSG_UTF8OPT;
		sendOnlineOrOfflineMsgToOneFriend(lCmd, n);
	}

	/**
	 * 是否需要发送消息
	 * @param d 消息
	 * @return 结果
	 */
	public boolean needSend(IpMsgData d) {
		Logger log = LoggerFactory.getLogger(IpMsgSendSrv.class);

		IpMsgProtocolSrv imps = new IpMsgProtocolSrv();
		// A recorded response time means the peer has answered, so the packet is not sent again.
		LocalDateTime dResp = imps.getResponseTime(d);
		if (dResp != null) {
			return false;
		} else {
			//没有收到响应信息
			if (d.mSendInfo.iSentCount > 5) {
				// With no response, a count of 5 still allows a resend and 6 or more stops it;
				// this method never changes iSentCount.
				return false;
			}
		}

		//重发一次消息后至少再等x秒
    	if (d.mSendInfo.dLastSendBeginTime != null) {
    		LocalDateTime now = LocalDateTime.now();
    		Duration du = Duration.between(d.mSendInfo.dLastSendBeginTime, now);
    		// Measured from the start of the last attempt: started 3 s ago gives 3000 < 8000 and
    		// returns false, started 9 s ago falls through to true. A null start time means the
    		// packet has never been sent, so it goes out at once.
    		if (du.toMillis() < 8000) {
    			log.debug("sending in progress, or just send and need to wait some seconds for next send-retry");
    			return false;
    		}
    	} else {
    		log.info("not send yet");
    	}
		
		return true;
	}

	/**
	 * 是否需要使用UDP通道来发送
	 * @param d 消息
	 * @return 结果
	 */
	public boolean isUseUdpToSend(IpMsgData d) {
		// Returns the UDP flag fixed when the packet was created; the isFileCmdClass call does not
		// change the returned value.
		IpMsgProtocolSrv imps = new IpMsgProtocolSrv();
		imps.isFileCmdClass(d);
		return d.isSocketProtocolUdp;
	}
}
