/*
 * No-operation section: encode emits only the shared trailer of UN, HN, NN, GN and VS lines, while
 * decode ignores its input, so received Section2 fields stay unset. It never requests a response
 * and counts as complete as soon as it arrives.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.vo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpMsgDataAdditional_NOOPERATION extends IpMsgDataAdditional {

	public IpMsgDataAdditional_NOOPERATION(IpMsgData d) {
		super(d);
	}

	@Override
	public void encode(ByteArrayOutputStream out) throws IOException {
		Logger log = LoggerFactory.getLogger(IpMsgDataAdditional_ANSENTRY.class);
		log.info("encode begin");
		super.encode(out);
		log.info("encode end");
	}

	@Override
	public void decode(byte[] bAdditionalSection) throws UnsupportedEncodingException {
		Logger log = LoggerFactory.getLogger(IpMsgDataAdditional_ANSENTRY.class);
		log.info("decode begin");
		log.info("decode end");
	}

	@Override
	public boolean needResponse() {
		return false;
	}

	@Override
	public boolean hasReceivedFinished() {
		return true;
	}
}
