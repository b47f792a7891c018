/*
 * Exit-broadcast section with the same wire layout and parsing as BR_ENTRY, inherited unchanged
 * apart from begin and end logging; it differs only in returning false from needResponse. Because
 * it subclasses BR_ENTRY, any instanceof BR_ENTRY test also matches it, and it still needs both
 * names for hasReceivedFinished.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.vo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 同 IPMSG_BR_ENTRY
 *
 */
public class IpMsgDataAdditional_BR_EXIT extends IpMsgDataAdditional_BR_ENTRY {
	public IpMsgDataAdditional_BR_EXIT(IpMsgData d) {
		super(d);
	}
	
	@Override
	public void encode(ByteArrayOutputStream out) throws IOException {
		Logger log = LoggerFactory.getLogger(IpMsgDataAdditional_BR_EXIT.class);
		log.info("encode begin");
		super.encode(out);
		log.info("encode end");
	}

	@Override
	public void decode(byte[] bAdditionalSection) throws UnsupportedEncodingException {
		Logger log = LoggerFactory.getLogger(IpMsgDataAdditional_BR_EXIT.class);
		log.info("decode begin");
		super.decode(bAdditionalSection);
		log.info("decode end");
	}

	@Override
	public boolean needResponse() {
		return false;
	}
}
