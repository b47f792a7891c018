/*
 * Send-side state that also records the friend node the message is addressed to.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.vo;

import com.daltevo.ipchat.net.vo.ChatSendInfo;
import com.daltevo.ipchat.net.vo.PcNodeWithRuntimeInfo;

public class IpMsgSendInfo extends ChatSendInfo {
	public PcNodeWithRuntimeInfo friendToSend;
}
