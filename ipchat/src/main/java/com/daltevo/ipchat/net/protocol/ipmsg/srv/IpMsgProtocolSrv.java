/*
 * Collects helpers for IpMsg protocol messages: splitting a command number into its low-byte class
 * and its upper option bits, swapping ':' in names, choosing the payload type for a header's
 * class, and formatting messages and raw bytes for logs and for the chat and search views. It also
 * drives MINA sessions: onAfterOpened sets the idle timeout from the app config and records the
 * connected IP on the matching friend, and sendData stamps the send start time and then writes the
 * message. Shared state lives in GlobalVars, namely the app config, the friend list and the map of
 * received messages. findMatchFriend and getResponseTime read that state to pair a sent message
 * with its reply. The class has no instance state, only two constant masks, so callers create
 * new instances of it freely.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.srv;

import com.daltevo.ipchat.dbmodel.generated.TtMessage;
import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.IpMsgConsts;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditionalUnknown;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_ANSENTRY;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_BR_ENTRY;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_BR_EXIT;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_IPMSG_RELEASEFILES;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_NOOPERATION;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_RECVMSG;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_SENDMSG;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataHeader;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgSendInfo;
import com.daltevo.ipchat.net.vo.PcNode;
import com.daltevo.ipchat.net.vo.PcNodeWithRuntimeInfo;
import com.daltevo.ipchat.srv.LocalDataSrv;
import com.daltevo.ipchat.srv.MessageSrv;
import com.daltevo.ipchat.vo.AppConfigData;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpMsgProtocolSrv {

	/**
	 * Keeps bits 8 to 31 of a command, which are its option flags; any bits above 32 are also
	 * cleared by this mask.
	 */
	final static long MASK_OPTION = 0xFFFFFF00L;
	/**
	 * Keeps the low 8 bits of a command, which are its command class.
	 */
	final static long MASK_COMMAND =   0xFF;

	/**
	 * Replaces every ':' with ';', so "pc:1" becomes "pc;1"; a null input is returned as null.
	 */
	public String encodeUserNameAndHostAddr(String text) {
		if (text == null)
			return text;
		String strNew = text;
		if (strNew.indexOf(':') >= 0)
			strNew = text.replaceAll(":", ";");
		return strNew;
	}

	/**
	 * Reverses the swap by turning every ';' into ':', so a ';' that was already in the text also
	 * comes back as ':'.
	 */
	public String decodeUserNameAndHostAddr(String text) {
		String strNew = text;
		if (strNew.indexOf(';') >= 0)
			strNew = text.replaceAll(";", ":");
		return strNew;
	}

	/**
	 * Example: command 288 (0x120) & 0xFF gives 32, the class this class treats as SENDMSG.
	 */
	public long getMode(long command) {
		return command & MASK_COMMAND;
	}

	/**
	 * Example: command 288 (0x120) & 0xFFFFFF00 gives 256 (0x100), with the class byte cleared.
	 */
	public long getOpt(long command){
		return command & MASK_OPTION;
	}
	
	/**
	 * Logs the full form, not only the header.
	 */
	public void logMinaMessage(IpMsgData d)
	{
		boolean bLogHeaderOnly = false;
		logMinaMessage(d, bLogHeaderOnly);
	}
	/**
	 * Always logs the header fields, including the class and the option split from lSentCmd; the
	 * "addition:" line is logged only when bLogHeaderOnly is false.
	 */
	public void logMinaMessage(IpMsgData d, boolean bLogHeaderOnly)
	{
		Logger log = LoggerFactory.getLogger(IpMsgProtocolSrv.class);
		log.info("logMinaMessage begin");
		StringBuilder sb = new StringBuilder();
		{
			sb.append("strProtocolVersion:"+d.mHeader.strProtocolVersion);
			sb.append(",msg_no:"+d.mHeader.strMsgKey);
			sb.append(",from_user:"+d.mHeader.strUserNameInHeader);
			sb.append(",from_host:"+d.mHeader.strHostNameInHeader);
			sb.append(",command:"+d.mHeader.lSentCmd);
			sb.append(",cmd_cls:"+d.mHeader.getCmdClass());
			sb.append(",cmd_opt:"+d.mHeader.getCmdOpt());
			log.info("msg header:"+sb.toString());
		}
		if (bLogHeaderOnly == false)
		{
			log.info("addition:");
		}
		log.info("logMinaMessage end");
	}
	/**
	 * Logs one packet four ways: as signed decimal bytes, as readable text with its command class,
	 * and decoded as GBK and as UTF-8. fromAddr and toAddr must be non-null and resolved.
	 */
	public void logBytes(byte[] arr, String stepName, InetSocketAddress fromAddr, InetSocketAddress toAddr)
	{
		Logger log = LoggerFactory.getLogger(IpMsgProtocolSrv.class);
		String fromIp = fromAddr.getAddress().getHostAddress();
		String toIp = toAddr.getAddress().getHostAddress();
		StringBuffer sb = new StringBuffer();
		sb.append("logBytes begin ("+stepName+"),raw:");
		{
			sb.append("[");
			for (int i = 0; i < arr.length; i++)
			{
				if (i > 0)
				{
					sb.append(',');
				}
				sb.append(arr[i]);
			}
			sb.append("]");
			log.info(sb.toString());
		}

		IpMsgReceiveSrv imrs = new IpMsgReceiveSrv();

		String readable = toReadableStr(arr);
		String strCmdClass = null;
		try {
			byte[] arrSep2 = new byte[1];
			arrSep2[0] = ':';

			// The packet fields are separated by ':', and the fifth field (index 4) holds the
			// decimal command number.
			List<byte[]> arrMultiList = imrs.split(arr, arrSep2);
			if (arrMultiList.size() >= 5)
			{
				byte[] arrCmd = arrMultiList.get(4);
				String strSentCmd = new String(arrCmd, "utf-8");
				long lSentCmd = Long.parseLong(strSentCmd);
				long lCmdClass = getMode(lSentCmd);
				strCmdClass = ""+lCmdClass;
			}
		} catch (Exception err) {
			log.error(err.getMessage(), err);
		}

		log.info("readable,("+stepName+") cmdClass:" + strCmdClass + " ," + fromIp + "->" + toIp + ",  " + readable);

		try {
			String strGbk = new String(arr, "gbk");
			log.info("strGbk:"+strGbk);
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
		}
		try {
			String strUtf8 = new String(arr, "utf-8");
			log.info("strUtf8:"+strUtf8);
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
		}
		log.info("logBytes end");
	}



	/**
	 * Builds a one-line view of raw bytes, so the printable parts of a packet can be read directly
	 * in the log.
	 */
	public String toReadableStr(byte[] arr)
	{
		StringBuilder sb = new StringBuilder();
	
		for (int i = 0; i < arr.length; i++)
		{
			byte b = arr[i];
	
			// Printable ASCII bytes are shown as characters and every other byte as "[n]" with its
			// signed value. For example, a space gives "[32]" and the byte 0xE4 gives "[-28]".
			if (isReadableAscii(b) == true)
			{
				char c = (char)b;
				sb.append(c);
			}
			else
			{
				sb.append("["+b+"]");
			}
		}

		return sb.toString();
	}

	/**
	 * The range '!' to '~' is 33 to 126, so the space (32) and all control and non-ASCII bytes
	 * count as unreadable.
	 */
	private boolean isReadableAscii(byte b)
	{
		if (b >= '!' && b <= '~')
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the first index at or after fromIndex where toSearch matches whole byte for byte, or
	 * -1 if there is none.
	 */
	public int arrayIndexOf(byte[] toSearch, byte[] whole, int fromIndex) {

		for(int i=fromIndex;i<whole.length;i++)
		{
			boolean found=true;

			// Stops once fewer than toSearch.length bytes remain from i. For example, with whole
			// of length 5 and a pattern of 2, i = 4 returns -1.
			if(i >= whole.length-(toSearch.length-1)) {
				return -1;
			}

			for(int j=0;j<toSearch.length;j++)
			{
				if (i + j > whole.length)
				{
					found = false;
					break;
				}
				else if (whole[i+j] != toSearch[j])
				{
					found = false;
					break;
				}
			}

			if(found) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * Reads the nickname from the global app config, so GlobalVars.gLocalDataSrv must already be
	 * set.
	 */
	public String GetNickNameEx()
	{
		LocalDataSrv lds = GlobalVars.gLocalDataSrv;
		AppConfigData acd = lds.getAppConfigData();
		return acd.nickName;
	}
	/**
	 * Always returns the same constant status value, IPMSG_CAPUTF8OPT (16777216).
	 */
	public long getHostStatus() {
		long lHostStatus = 0;
		lHostStatus |= IpMsgConsts.IPMSG_CAPUTF8OPT;

		return lHostStatus;
	}

	/**
	 * Keeps the messages that n matches by IP or host name, in their original order.
	 */
	public LinkedList<IpMsgData> getByIp(Collection<IpMsgData> dList, PcNode n) {
		LinkedList<IpMsgData> resultList = new LinkedList<>();

		for (IpMsgData d : dList)
		{
				if (n.matchOneIpOrHostname(d))
				{
					resultList.add(d);
				}
		}

		return resultList;
	}

	/**
	 * Counts only SENDMSG (class 32) messages; replies and other classes are skipped.
	 */
	public int getTextMsgCount(LinkedList<IpMsgData> msgList) {
		int count=0;
		for(IpMsgData d : msgList) {
			if (d.mHeader.getCmdClass() != IpMsgConsts.IPMSG_SENDMSG) {
				continue;
			}

			count++;
		}
		return count;
	}

	/**
	 * For an outgoing message, the friend chosen when it was created wins. Otherwise, the first
	 * friend in the global list that matches by IP or host name is returned, and null is returned
	 * if the list is empty or has no match.
	 */
	public PcNodeWithRuntimeInfo findMatchFriend(IpMsgData m) {
		if (m.isReceivedData() == false) {
			IpMsgSendInfo imsi = (IpMsgSendInfo)m.mSendInfo;
			PcNodeWithRuntimeInfo f = imsi.friendToSend;
			if (f != null) {
				return f;
			}
		}

		PcNodeWithRuntimeInfo[] arr = GlobalVars.gFriendListNotIncludeStranger;
		if (arr != null && arr.length >= 1)
		{
			for(PcNodeWithRuntimeInfo pn : arr)
			{
				if (pn.matchOneIpOrHostname(m)) {
					return pn;
				}
			}
		}
		return null;
	}


	public boolean isFileCmdClass(IpMsgData d)
	{
		d.mHeader.getCmdClass();
		return false;
	}
	/**
	 * Reads the node's per-peer setting for non-file traffic. When the node has no dataMap or no
	 * such key, null is passed on, and MessageSrv decides what that means.
	 */
	public boolean isUdpSocketProtocolForNonFile(PcNode pn)
	{
		String strSocketProtocol = null;
		if (pn.dataMap != null)
		{
			if (pn.dataMap.containsKey(LocalDataSrv.FRIENDS_KEY_SOCKET_PROTOCOL_NON_FILE))
			{
				strSocketProtocol = pn.dataMap.get(LocalDataSrv.FRIENDS_KEY_SOCKET_PROTOCOL_NON_FILE);
			}
		}
		return (new MessageSrv()).isUdpProtocol(strSocketProtocol);
	}
	/**
	 * Same as the non-file check, but it reads the key for file traffic.
	 */
	public boolean isUdpSocketProtocolForFile(PcNode pn)
	{
		String strSocketProtocol = null;
		if (pn.dataMap != null)
		{
			if (pn.dataMap.containsKey(LocalDataSrv.FRIENDS_KEY_SOCKET_PROTOCOL_FILE))
			{
				strSocketProtocol = pn.dataMap.get(LocalDataSrv.FRIENDS_KEY_SOCKET_PROTOCOL_FILE);
			}
		}
		return (new MessageSrv()).isUdpProtocol(strSocketProtocol);
	}

	/**
	 * Appends one status line for the chat view. A received message shows its receive start and
	 * end times. A sent message shows its progress and its created and reply times, followed by
	 * the peer address and the socket protocol.
	 */
	public void getMsgInfoForChatNow(IpMsgData d, StringBuffer sb, boolean bShowRealtimeStatus, PcNodeWithRuntimeInfo friendPc)
	{
		DateTimeFormatter fdf = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.S");

		LocalDateTime dResp;

		if (d.isReceivedData())
		{
			sb.append("↓↓↓ (received),time:[");
			if (d.mReceiveInfo != null)
			{
				if (d.mReceiveInfo.receiveTimeBegin != null)
				{
					sb.append(fdf.format(d.mReceiveInfo.receiveTimeBegin));
				}
			}
			sb.append(',');
			if (d.mReceiveInfo.receiveTimeEnd != null)
			{
				sb.append(fdf.format(d.mReceiveInfo.receiveTimeEnd));
			}
			sb.append("]");
		}
		else
		{
			sb.append("       ↑↑↑ (send)");
			// The status is checked from latest to earliest stage: a reply found gives √, a
			// finished send means waiting for a reply, a started send means sending, and otherwise
			// the message is still queued.
			dResp = getResponseTime(d);
			if (dResp != null)
			{
				sb.append(",√");
			}
			else if (d.mSendInfo.dLastSendEndTime != null)
			{
				sb.append(",sent and wait response...");
			}
			else if (d.mSendInfo.dLastSendBeginTime != null)
			{
				sb.append(",sending...");
			}
			else
			{
				sb.append(",wait to send");
			}
			sb.append(",time:[");
			sb.append(fdf.format(d.createTime));
			sb.append(", ");
			if (dResp != null)
			{
				sb.append(fdf.format(dResp));
			}
			sb.append("]");
		}


		if (d.isReceivedData())
		{
			sb.append("," + d.remoteHostIpConnected);
		}
		else
		{
			// Sent messages have no connected IP until a session opens, so the target they were
			// addressed to is shown instead.
			sb.append("," + d.mSendInfo.remoteHostNameOrIpToSend);
		}

		sb.append("," + new MessageSrv().toStringSocketProtocol(d.isSocketProtocolUdp));

	}
	/**
	 * Appends one line for a stored message row in the search log, with seconds precision.
	 */
	public void getMsgInfoForSearchLog(TtMessage ttm, StringBuffer sb, boolean bShowRealtimeStatus, PcNodeWithRuntimeInfo friendPc)
	{
		DateTimeFormatter fdf = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss");

		boolean bIsReceived = (new MessageSrv()).isReceive(ttm.direction);
		if (bIsReceived == true)
		{
			sb.append("↓↓↓ ");
		}
		else
		{
			sb.append("       ↑↑↑ ");
		}
		sb.append(" "+fdf.format(ttm.msgTime));
		if (bIsReceived == true)
		{
			sb.append(" "+ttm.userNickName);
			sb.append(","+ttm.userGroupName);
		}
		else
		{
			// Sent rows take the nickname and group from friendPc, and these are omitted when
			// friendPc is null.
			if (friendPc != null)
			{
				sb.append(" "+friendPc.remoteUserNickName);
				sb.append(","+friendPc.userGroupName);
			}
		}
		sb.append(","+ttm.remoteIp);

		sb.append(","+ttm.strSocketProtocol);
	}
	
	/**
	 * Picks the payload type from the header's command class. Any class not listed is logged as an
	 * error and gets IpMsgDataAdditionalUnknown, so the result is never null.
	 */
	public IpMsgDataAdditional createIpMsgDataAdditional(IpMsgData d, IpMsgDataHeader mHeader)
	{
		Logger log = LoggerFactory.getLogger(IpMsgProtocolSrv.class);
		IpMsgDataAdditional retval = null;

		long lCmdClass = mHeader.getCmdClass(); 
		if (lCmdClass == IpMsgConsts.IPMSG_BR_ENTRY)
		{
			retval = new IpMsgDataAdditional_BR_ENTRY(d);
		}
		else if (lCmdClass == IpMsgConsts.IPMSG_ANSENTRY)
		{
			retval = new IpMsgDataAdditional_ANSENTRY(d);
		}
		else if (lCmdClass == IpMsgConsts.IPMSG_SENDMSG)
		{
			retval = new IpMsgDataAdditional_SENDMSG(d);
		}
		else if (lCmdClass == IpMsgConsts.IPMSG_NOOPERATION)
		{
			retval = new IpMsgDataAdditional_NOOPERATION(d);
		}
		else if (lCmdClass == IpMsgConsts.IPMSG_RECVMSG)
		{
			retval = new IpMsgDataAdditional_RECVMSG(d);
		}
		else if (lCmdClass == IpMsgConsts.IPMSG_BR_EXIT)
		{
			retval = new IpMsgDataAdditional_BR_EXIT(d);
		}
		else if (lCmdClass == IpMsgConsts.IPMSG_RELEASEFILES)
		{
			retval = new IpMsgDataAdditional_IPMSG_RELEASEFILES(d);
		}
		else
		{
			log.error("unknown cmd:"+lCmdClass);
			retval = new IpMsgDataAdditionalUnknown(d);
		}
		return retval;
	}
	
	/**
	 * The remote address must be an InetSocketAddress for the cast below to succeed.
	 */
	public void sendData(IoSession session, IpMsgData voTobeSend)
	{
		Logger log = LoggerFactory.getLogger(IpMsgProtocolSrv.class);
		log.info("sendData begin...");
		SocketAddress remoteAddress = session.getRemoteAddress();
		InetSocketAddress remoteIsa = (InetSocketAddress)remoteAddress;

		// Setting the begin time before the write makes getMsgInfoForChatNow show "sending..."
		// until the end time is set.
		voTobeSend.mSendInfo.dLastSendBeginTime = LocalDateTime.now();
		log.info("host name:" + voTobeSend.mHeader.strHostNameInHeader);//debug info
		
		voTobeSend.remoteHostIpConnected = remoteIsa.getAddress().getHostAddress();

		session.write(voTobeSend);
	}
	
	/**
	 * Call this when the session opens, before sending. It sets the session's both-idle timeout
	 * and records on the matched friend which IP the connection actually reached.
	 */
	public void onAfterOpened(IoSession session, IpMsgData voTobeSend)
	{
		Logger log = LoggerFactory.getLogger(IpMsgProtocolSrv.class);
		IoSessionConfig isc = session.getConfig();
		int iIdleMillis = 20000;

		LocalDataSrv lds = GlobalVars.gLocalDataSrv;
		AppConfigData acd = lds.getAppConfigData();
			
		String strTimeoutMs;
		// Chooses the config key for file or non-file traffic based on isFileCmdClass.
		if (isFileCmdClass(voTobeSend))
		{
			strTimeoutMs = acd.dataMap.get(LocalDataSrv.APP_CONFIG_KEY_SOCKET_IDLE_MS_FOR_FILE);
		}
		else
		{
			strTimeoutMs = acd.dataMap.get(LocalDataSrv.APP_CONFIG_KEY_SOCKET_IDLE_MS_FOR_NON_FILE);
		}
		// If the key is missing, parseInt(null) throws and is logged, so the default of 20000 is
		// kept.
		try
		{
			iIdleMillis = Integer.parseInt(strTimeoutMs);
		}catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		// MINA takes the idle time in seconds.
		isc.setIdleTime(IdleStatus.BOTH_IDLE, iIdleMillis / 1000);
		

		SocketAddress remoteAddress = session.getRemoteAddress();
		InetSocketAddress remoteIsa = (InetSocketAddress)remoteAddress;
		PcNodeWithRuntimeInfo pn = findMatchFriend(voTobeSend);
		if (pn != null)
		{
			pn.remoteIpConnected = remoteIsa.getAddress().getHostAddress();
		}
		
	}
	
	/**
	 * Finds when the reply to a sent message arrived by scanning every received message, and
	 * returns null if there is no reply.
	 */
	public LocalDateTime getResponseTime(IpMsgData dSent)
	{
		Object[] arr = GlobalVars.gReceivedIpMsgNumToMsgMap.values().toArray();
		int i;
		
		String strMsgKey = dSent.mHeader.strMsgKey;
		long lCmdClassSent = dSent.mHeader.getCmdClass();
		
		PcNodeWithRuntimeInfo fSent = findMatchFriend(dSent);

		for (i = 0; i < arr.length; i++)
		{
			IpMsgData dRecv = (IpMsgData)arr[i];
			PcNodeWithRuntimeInfo fRecv = findMatchFriend(dRecv);
			// Compares friends by reference, so a sent message and a received one with no matching
			// friend (both null) still count as the same peer.
			if (fSent != fRecv)
			{
				continue;
			}
			
			long lCmdClassRecv = dRecv.mHeader.getCmdClass();
			if (lCmdClassSent == IpMsgConsts.IPMSG_SENDMSG)
			{
				if (lCmdClassRecv == IpMsgConsts.IPMSG_RECVMSG)
				{
					// The cast holds because class 33 is the class that createIpMsgDataAdditional
					// maps to IpMsgDataAdditional_RECVMSG.
					IpMsgDataAdditional_RECVMSG rg = (IpMsgDataAdditional_RECVMSG)dRecv.mAdditional;
					if (StringUtils.equals(strMsgKey, rg.responseMsg))
					{
						return dRecv.createTime;
					}
				}
			}
			else
			{
				// For a sent message that is not SENDMSG, any received message from the same peer
				// that is not SENDMSG or RECVMSG counts as its reply if it was created later. The
				// first such message in the map's iteration order is used.
				if (lCmdClassRecv == IpMsgConsts.IPMSG_SENDMSG || lCmdClassRecv == IpMsgConsts.IPMSG_RECVMSG)
				{
					;
				}
				else
				{
					if (dRecv.createTime.isAfter(dSent.createTime))
					{
						return dRecv.createTime;
					}
				}
			}
			
		}
		
		return null;
	}
	
}
