/*
 * Base for receive-side state, tied to the ChatData it belongs to and holding when receiving began
 * and ended.
 */
package com.daltevo.ipchat.net.vo;

import java.time.LocalDateTime;

public abstract class ChatReceiveInfo {
	public ChatReceiveInfo(ChatData m){
		mCd=m;
	}
	protected ChatData mCd;
	
	/* receive time */
	public LocalDateTime receiveTimeBegin;
	public LocalDateTime receiveTimeEnd;
}
