/*
 * Entry-broadcast section that puts a nickname and group name ahead of the shared trailer. The
 * wire layout is nickname, NUL, group name, NUL, newline, then the base class's lines. decode
 * reverses this by splitting first on the two-byte NUL-newline separator and then on NUL. It asks
 * for a response and counts as received only when both names are non-empty.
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

public class IpMsgDataAdditional_BR_ENTRY extends IpMsgDataAdditional {
	public String strNickNameInAdditionalSection1;
	public String strGroupNameInAdditionalSection1;
	public IpMsgDataAdditional_BR_ENTRY(IpMsgData d) {
		super(d);
	}

	@Override
	public void encode(ByteArrayOutputStream out) throws IOException {
		Logger log = LoggerFactory.getLogger(IpMsgDataAdditional_BR_ENTRY.class);
		log.info("encode begin");
		// Both section-1 name fields must be set before encoding; getBytes on a null name throws
		// NullPointerException.
		AppConfigData acd = GlobalVars.gLocalDataSrv.getAppConfigData();
		//0 msg charset
		String msgCharsetName = acd.sendMsgCharsetName;
		// 1 nick name
		byte[] arrNickName = strNickNameInAdditionalSection1.getBytes(msgCharsetName);
		out.write(arrNickName);
		out.write("\0".getBytes(msgCharsetName));
		// 2 group name
		byte[] arrGroupName = strGroupNameInAdditionalSection1.getBytes(msgCharsetName);
		out.write(arrGroupName);
		out.write("\0\n".getBytes(msgCharsetName));
		
		// super
		super.encode(out);
		log.info("encode end");
	}

	@Override
	public void decode(byte[] bAdditionalSection) throws UnsupportedEncodingException {
		Logger log = LoggerFactory.getLogger(IpMsgDataAdditional_BR_ENTRY.class);
		log.info("decode begin");
		IpMsgReceiveSrv imrs = new IpMsgReceiveSrv();
		byte[] arrSep = {'\0', '\n'};
		// E.g. "Ann\0Dev\0\nUN:x" splits into "Ann\0Dev" and "UN:x", and the first piece then
		// splits on NUL into nickname "Ann" and group "Dev".
		List<byte[]> arrList = imrs.split(bAdditionalSection, arrSep);

		byte[] arr1 = arrList.get(0);
		byte[] arrSep2 = {'\0'};
		List<byte[]> arrNickNameWithGroupNameList = imrs.split(arr1, arrSep2);
		byte[] nickName = arrNickNameWithGroupNameList.get(0);
		// An empty group name leaves no piece after the nickname.
		byte[] groupName = arrNickNameWithGroupNameList.size() > 1 ? arrNickNameWithGroupNameList.get(1) : new byte[0];
		strNickNameInAdditionalSection1 = new String(nickName, "utf-8");
		strGroupNameInAdditionalSection1 = new String(groupName, "utf-8");
		// Any NUL-separated pieces after the group name are only logged at debug level.
		for (int i = 2; i < arrNickNameWithGroupNameList.size(); i++) {
			byte[] arr = arrNickNameWithGroupNameList.get(i);
			String str = new String(arr, "utf-8");
			log.debug("useless:" + str);
		}

		// A second piece, when present, is parsed as the shared trailer; pieces after it are
		// ignored.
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
		// A null or empty nickname or group name means the section is not complete yet.
		if (StringUtils.isEmpty(strNickNameInAdditionalSection1)) {
			return false;
		}
		if (StringUtils.isEmpty(strGroupNameInAdditionalSection1)) {
			return false;
		}
		return true;
	}
}
