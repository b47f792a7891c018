/*
 * Holds one packet header, with the protocol version defaulting to "1". The command class and
 * option bits are computed afresh from lSentCmd by IpMsgProtocolSrv on every call, so they always
 * reflect the current lSentCmd.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.vo;

import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgProtocolSrv;

public class IpMsgDataHeader {
	public String strProtocolVersion="1";
	public String strMsgKey;
	public long lSentCmd;
	public String strUserNameInHeader;
	public String strHostNameInHeader;
	
	public long getCmdClass() {
		IpMsgProtocolSrv protocolSrv = new IpMsgProtocolSrv();
		return protocolSrv.getMode(lSentCmd);
	}

	public long getCmdOpt() {
		IpMsgProtocolSrv protocolSrv = new IpMsgProtocolSrv();
		return protocolSrv.getOpt(lSentCmd);
	}
}
