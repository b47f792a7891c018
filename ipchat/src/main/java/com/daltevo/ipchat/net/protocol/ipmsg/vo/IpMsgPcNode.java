/*
 * Extends PcNode with the nickname, logon name, host name and group that a peer declares for
 * itself.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.vo;

import com.daltevo.ipchat.net.vo.PcNode;

public class IpMsgPcNode extends PcNode {
	public String declaredUserNickName;
	public String declaredLogonName;
	public String declaredHostName;
	public String declaredGroup;
}
