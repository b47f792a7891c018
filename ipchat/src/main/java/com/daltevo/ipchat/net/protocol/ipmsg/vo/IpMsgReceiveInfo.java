/*
 * Receive-side state for one IpMsgData, adding a buffer for the bytes of the packet's additional
 * section.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.vo;

import com.daltevo.ipchat.net.vo.ChatReceiveInfo;

import java.io.ByteArrayOutputStream;

public class IpMsgReceiveInfo extends ChatReceiveInfo {
	public IpMsgReceiveInfo(IpMsgData m){
		super(m);
	}
	public ByteArrayOutputStream bosAdditionalSection;
}
