/*
 * Holds application settings in public mutable fields: listen port, charsets, nickname and group.
 * It also holds a key-value map and the background and foreground colours for the user's own and
 * the peer's info and message text in the chat view.
 */
package com.daltevo.ipchat.vo;

import java.awt.Color;
import java.util.Map;

public class AppConfigData
{

	public int iListenPort;

	public String sendMsgCharsetName;

	public String nickName;
	public String groupName;

	public String defaultCharsetNameForReceive;
	public String defaultCharsetNameForSend;

	public AppConfigData()
	{
		// Defaults differ by direction: incoming text is decoded as GBK and outgoing text is
		// encoded as UTF-8.
		defaultCharsetNameForReceive = "GBK";
		defaultCharsetNameForSend = "utf-8";

	}

	public Map<String, String> dataMap; // 当然是简单Key-value型的

	public Color chatOfMyInfoBackground = Color.white;
	public Color chatOfMyInfoForeground = Color.gray;

	public Color chatOfPeerInfoBackground = Color.white;
	public Color chatOfPeerInfoForeground = Color.gray;

	public Color chatOfMyMsgBackground = new Color(123, 196, 239);
	public Color chatOfMyMsgForeground = new Color(251, 254, 253);

	public Color chatOfPeerMsgBackground = new Color(98, 191, 110);
	public Color chatOfPeerMsgForeground = Color.white;
}
