/*
 * Carries the text of a chat message. encode writes strMsgContent in the configured send charset
 * followed by a NUL. decode splits the section on 0x00 and reads the first piece in a charset
 * chosen from the header's option bits. It then passes a non-empty second piece to the parent
 * decoder. A received message counts as finished once its text is non-empty, and it always asks
 * for a reply.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.vo;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.IpMsgConsts;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgReceiveSrv;
import com.daltevo.ipchat.srv.LocalDataSrv;
import com.daltevo.ipchat.vo.AppConfigData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpMsgDataAdditional_SENDMSG extends IpMsgDataAdditional {
	public String strMsgContent;
	
	public IpMsgDataAdditional_SENDMSG(IpMsgData d){
		super(d);
	}
	
	@Override
	public void encode(ByteArrayOutputStream out) throws IOException {
		Logger log = LoggerFactory.getLogger(IpMsgDataAdditional_SENDMSG.class);
		log.info("encode begin");
	
		AppConfigData acd = GlobalVars.gLocalDataSrv.getAppConfigData();
		String msgCharsetName = acd.sendMsgCharsetName;
		
		// strMsgContent must be set before encoding, or getBytes throws on null.
		byte[] bytes = strMsgContent.getBytes(msgCharsetName);
		out.write(bytes);
		out.write("\0".getBytes(msgCharsetName));
		
		log.info("encode end");
	}

	@Override
	public void decode(byte[] bAdditionalSection) throws UnsupportedEncodingException {
		Logger log = LoggerFactory.getLogger(IpMsgDataAdditional_SENDMSG.class);
		log.info("decode begin");
		
		IpMsgReceiveSrv receiveSrv = new IpMsgReceiveSrv();
		byte[] separator = {0x00};
		List<byte[]> arrList = receiveSrv.split(bAdditionalSection, separator);

		if (arrList.size()>2){
			log.info("should not goes here");
			receiveSrv.split(bAdditionalSection, separator);
		}
		
		byte[] msgBytes = arrList.get(0);
		
		/* decode charset */
		// The charset depends on the parent's header, so mParent and its mHeader must be set
		// before decode runs.
		long lCmdOpt = mParent.mHeader.getCmdOpt();
		
		String encoding = "utf-8";
		// If lCmdOpt is 0x800000, the test is non-zero and UTF-8 is used. If lCmdOpt is 0, neither
		// bit is set and the configured default encoding is read instead.
		if ((lCmdOpt & IpMsgConsts.IPMSG_CAPUTF8OPT)!=0 || 
			(lCmdOpt & IpMsgConsts.IPMSG_UTF8OPT)!=0){
			encoding = "utf-8";
		} else {
			LocalDataSrv lds = GlobalVars.gLocalDataSrv;
			AppConfigData acd = lds.getAppConfigData();
			encoding = acd.dataMap.get(LocalDataSrv.APP_CONFIG_KEY_SOCKET_TEXT_MSG_DEFAULT_ENCODING);
		}
		log.info("encoding:" + encoding);
		
		/* decode message content */
		if (StringUtils.isNotEmpty(encoding)){
		    strMsgContent = new String(msgBytes, encoding);
		} else {
			strMsgContent = new String(msgBytes);
		}
		
		/* decode additional options */
		if (arrList.size()>1){
			byte[] additionalSection = arrList.get(1);
			// An empty second piece is logged and skipped rather than decoded.
			if (additionalSection.length>0){
			    super.decode(additionalSection);
			} else {
				log.info("should not goes here");
			}
		}

		log.info("decode end");
	}
	
	@Override
	public boolean needResponse(){
		return true;
	}

	@Override
	public boolean hasReceivedFinished() {
		if (StringUtils.isEmpty(strMsgContent)){
			return false;
		}
		return true;
	}
}
