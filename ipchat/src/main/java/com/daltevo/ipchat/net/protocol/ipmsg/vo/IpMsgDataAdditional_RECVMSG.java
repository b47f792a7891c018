/*
 * Carries a peer's receipt reply. encode writes responseMsg in the configured send charset and
 * ends it with a NUL. decode splits the section on 0x00, reads the first piece as UTF-8 and hands
 * the second piece to the parent decoder. An instance counts as received once responseMsg is
 * non-empty, and it never asks for a reply.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.vo;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgReceiveSrv;
import com.daltevo.ipchat.vo.AppConfigData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpMsgDataAdditional_RECVMSG extends IpMsgDataAdditional {
	public String responseMsg;
	
	public IpMsgDataAdditional_RECVMSG(IpMsgData d){
		super(d);
	}
	@Override
	public void encode(ByteArrayOutputStream out) throws IOException {
		Logger log = LoggerFactory.getLogger(IpMsgDataAdditional_RECVMSG.class);
		log.info("encode begin");
	
		AppConfigData acd = GlobalVars.gLocalDataSrv.getAppConfigData();
		String msgCharsetName = acd.sendMsgCharsetName;
		
		// responseMsg must be set before encoding, since a null value makes getBytes throw.
		byte[] bytes = responseMsg.getBytes(msgCharsetName);
		out.write(bytes);
		// The terminator is encoded in the same charset, so the receiver's split on 0x00 can find
		// where the text ends.
		out.write("\0".getBytes(msgCharsetName));
		
		log.info("encode end");
	}

	@Override
	public void decode(byte[] bAdditionalSection) throws UnsupportedEncodingException {
		Logger log = LoggerFactory.getLogger(IpMsgDataAdditional_RECVMSG.class);
		log.info("decode begin");
		
		IpMsgReceiveSrv receiveSrv = new IpMsgReceiveSrv();
		byte[] separator = {0x00};
		List<byte[]> arrList = receiveSrv.split(bAdditionalSection, separator);
		
		byte[] msgBytes = arrList.get(0);
	    // The text is read as UTF-8 whatever charset is configured for sending.
	    responseMsg = new String(msgBytes, "utf-8");
		log.info("peer received msg with key:" + responseMsg);
		
		/* decode additional options */
		if (arrList.size()>1){
			byte[] additionalSection = arrList.get(1);
			super.decode(additionalSection);
		}

		log.info("decode end");
	}
	
	@Override
	public boolean needResponse(){
		return false;
	}
	
	@Override
	public boolean hasReceivedFinished() {
		if (StringUtils.isEmpty(responseMsg)){
			return false;
		}
		return true;
	}
}
