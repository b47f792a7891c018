/*
 * Section holding one message key. encode writes the key followed by a single NUL in the
 * configured send charset and, unlike BR_ENTRY, adds no shared trailer. decode takes the text
 * before the first NUL as the key and parses a second NUL-separated piece, if any, as the shared
 * trailer. It always asks for a response and always counts as fully received.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.vo;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgReceiveSrv;
import com.daltevo.ipchat.vo.AppConfigData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpMsgDataAdditional_IPMSG_RELEASEFILES extends IpMsgDataAdditional {
	public String msgKeyInAdditional;

	public IpMsgDataAdditional_IPMSG_RELEASEFILES(IpMsgData d) {
		super(d);
	}

	@Override
	public void encode(ByteArrayOutputStream out) throws IOException {
		Logger log = LoggerFactory.getLogger(IpMsgDataAdditional_RECVMSG.class);
		log.info("encode begin");
		// msgKeyInAdditional must be set before encoding, or getBytes throws NullPointerException.
		AppConfigData acd = GlobalVars.gLocalDataSrv.getAppConfigData();
		//0 msg charset
		String msgCharsetName = acd.sendMsgCharsetName;
		// 1 msg key
		byte[] arr = msgKeyInAdditional.getBytes(msgCharsetName);
		out.write(arr);
		out.write("\0".getBytes(msgCharsetName));
		log.info("encode end");
	}

	@Override
	public void decode(byte[] bAdditionalSection) throws UnsupportedEncodingException {
		Logger log = LoggerFactory.getLogger(IpMsgDataAdditional_RECVMSG.class);
		log.info("decode begin");
		IpMsgReceiveSrv imrs = new IpMsgReceiveSrv();
		byte[] arrSep = {'\0'};
		List<byte[]> arrList = imrs.split(bAdditionalSection, arrSep);
		
		byte[] arrMsg = arrList.get(0);
		// Read as UTF-8; e.g. "1234567\0" gives the key "1234567".
		msgKeyInAdditional = new String(arrMsg, "utf-8");
		log.info("peer received msg with key:" + msgKeyInAdditional);

		if (arrList.size() > 1) {
			byte[] arr2 = arrList.get(1);
			super.decode(arr2);
		}

		log.info("decode end");
	}

	@Override
	public boolean needResponse() {
		return true;
	}

	@Override
	public boolean hasReceivedFinished() {
		return true;
	}
}
