/*
 * Represents one IP messenger packet: a header plus a section whose type depends on the command,
 * with send or receive bookkeeping supplied to the ChatData base through the two factory
 * overrides. The section is created once in the constructor. decodeAdditionalForRecv later fills
 * it from the bytes collected in the receive info.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.vo;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgProtocolSrv;
import com.daltevo.ipchat.net.vo.ChatData;
import com.daltevo.ipchat.net.vo.ChatReceiveInfo;
import com.daltevo.ipchat.net.vo.ChatSendInfo;

import java.io.UnsupportedEncodingException;

public class IpMsgData extends ChatData {
	public IpMsgDataHeader mHeader;
	public IpMsgDataAdditional mAdditional;
	
	public IpMsgData(boolean bIsReceivedData, long lSentCmd, boolean isSocketProtocolUdp) {
		super(bIsReceivedData, isSocketProtocolUdp);
		GlobalVars.gLocalDataSrv.getAppConfigData();

		mHeader = new IpMsgDataHeader();
		// Must be set before createIpMsgDataAdditional, which receives this header.
		mHeader.lSentCmd = lSentCmd;
		IpMsgProtocolSrv imrs = new IpMsgProtocolSrv();
		mAdditional = imrs.createIpMsgDataAdditional(this, mHeader);
	}

	@Override
	protected ChatReceiveInfo createChatReceiveInfo() {
		return new IpMsgReceiveInfo(this);
	}

	@Override
	protected ChatSendInfo createChatSendInfo() {
		return new IpMsgSendInfo();
	}

	public void decodeAdditionalForRecv() throws UnsupportedEncodingException {
		// Works only on received packets: the cast needs mReceiveInfo to be the IpMsgReceiveInfo
		// from createChatReceiveInfo, and mAdditional must be non-null.
		IpMsgReceiveInfo imri = (IpMsgReceiveInfo) mReceiveInfo;
		byte[] arr = imri.bosAdditionalSection.toByteArray();
		mAdditional.decode(arr);
	}
}
