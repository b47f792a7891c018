/*
 * Fallback section that encodes only the shared trailer, never asks for a response and counts as
 * fully received as soon as it arrives.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.vo;

public class IpMsgDataAdditionalUnknown extends IpMsgDataAdditional {
	public IpMsgDataAdditionalUnknown(IpMsgData d) {
		super(d);
	}

	@Override
	public boolean hasReceivedFinished() {
		return true;
	}

	@Override
	public boolean needResponse() {
		return false;
	}
}
