/*
 * Section that answers an entry notice. It encodes and decodes exactly like BR_ENTRY: nickname and
 * group name, then the shared trailer. It adds only begin and end logging and overrides
 * needResponse to return false where BR_ENTRY returns true. Completion still requires both names
 * to be non-empty.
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
public class IpMsgDataAdditional_ANSENTRY extends IpMsgDataAdditional_BR_ENTRY {
	public IpMsgDataAdditional_ANSENTRY(IpMsgData d) {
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
		super.decode(bAdditionalSection);
		log.info("decode end");
	}

	@Override
	public boolean needResponse() {
		return false;
	}
}
