/*
 * Base for a packet's command-specific section. encode writes the shared trailer in the configured
 * send charset: UN, HN, NN and GN lines, each ended by a newline, then a VS line with no newline.
 * decode splits received bytes on newline and stores each recognised line in the Section2 fields.
 * Subclasses add their own fields and define needResponse and hasReceivedFinished.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.vo;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgReceiveSrv;
import com.daltevo.ipchat.vo.AppConfigData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public abstract class IpMsgDataAdditional {
	public String strUserNameInAdditionalSection2;
	public String strHostNameInAdditionalSection2;
	public String strNickNameInAdditionalSection2;
	public String strGroupNameInAdditionalSection2;
	public String strVersionInAdditionalSection2;

	/**
	 * 父对象
	 */
	IpMsgData mParent;

	public IpMsgDataAdditional(IpMsgData d) {
		mParent = d;
	}

	public void encode(ByteArrayOutputStream out) throws IOException {
		AppConfigData acd = GlobalVars.gLocalDataSrv.getAppConfigData();
		//0 msg charset
		String msgCharsetName = acd.sendMsgCharsetName;

		//1 user name
		String nickName = acd.nickName;
		String groupName = acd.groupName;
		// UN and NN both carry the configured nickname.
		String userName = nickName;
		out.write(("UN:" + userName + "\n").getBytes(msgCharsetName));

		//2 host name
		String hostName = mParent.mHeader.strHostNameInHeader;
		// HN comes from the packet header rather than the config, so it matches the host name
		// createData put there.
		out.write(("HN:" + hostName + "\n").getBytes(msgCharsetName));

		//3 nick name
		out.write(("NN:" + nickName + "\n").getBytes(msgCharsetName));

		//4 group name
		out.write(("GN:" + groupName + "\n").getBytes(msgCharsetName));

		//5 version
		out.write("VS:00010002:5:3:2".getBytes(msgCharsetName));
	}

	public void decode(byte[] data) throws UnsupportedEncodingException {
		IpMsgReceiveSrv imrs = new IpMsgReceiveSrv();
		byte[] arrSep2 = {'\n'};
		// Lines are matched on their first three bytes. Unrecognised or shorter lines are ignored,
		// and a repeated key keeps its last value. Values are decoded as UTF-8 whatever charset
		// the sender used.
		List<byte[]> arrMultiList = imrs.split(data, arrSep2);
		for (byte[] bs : arrMultiList) {
			// E.g. "GN:team" sets strGroupNameInAdditionalSection2 to "team", and "GN:" alone
			// (length 3) sets it to an empty string.
			if (bs.length > 2 && bs[0] == 'U' && bs[1] == 'N' && bs[2] == ':') {
				strUserNameInAdditionalSection2 = new String(bs, 3, bs.length - 3, "utf-8");
			} else if (bs.length > 2 && bs[0] == 'H' && bs[1] == 'N' && bs[2] == ':') {
				strHostNameInAdditionalSection2 = new String(bs, 3, bs.length - 3, "utf-8");
			} else if (bs.length > 2 && bs[0] == 'N' && bs[1] == 'N' && bs[2] == ':') {
				strNickNameInAdditionalSection2 = new String(bs, 3, bs.length - 3, "utf-8");
			} else if (bs.length > 2 && bs[0] == 'G' && bs[1] == 'N' && bs[2] == ':') {
				strGroupNameInAdditionalSection2 = new String(bs, 3, bs.length - 3, "utf-8");
			} else if (bs.length > 2 && bs[0] == 'V' && bs[1] == 'S' && bs[2] == ':') {
				strVersionInAdditionalSection2 = new String(bs, 3, bs.length - 3, "utf-8");
			}
		}
	}

	public abstract boolean needResponse();
	
	public abstract boolean hasReceivedFinished();
}
