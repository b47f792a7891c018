/*
 * Send-side state: the target host name or IP, the start and end of the last send, and a send
 * count that starts at zero.
 */
package com.daltevo.ipchat.net.vo;

import java.time.LocalDateTime;

public class ChatSendInfo {
	public LocalDateTime dLastSendBeginTime;
	public LocalDateTime dLastSendEndTime;
	public int iSentCount;
	public String remoteHostNameOrIpToSend;
	
	public ChatSendInfo(){
		dLastSendBeginTime = null;
		dLastSendEndTime = null;
		iSentCount = 0;
	}
}
