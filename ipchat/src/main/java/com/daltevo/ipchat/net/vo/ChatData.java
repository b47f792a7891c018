/*
 * Base for one chat message in either direction. The constructor fixes the direction, gives the
 * message a fresh random UUID and the type "text", and creates either receive info or send info to
 * match the direction. Subclasses must supply the receive-info factory, while send info defaults
 * to a plain ChatSendInfo.
 */
package com.daltevo.ipchat.net.vo;

import com.daltevo.ipchat.dbmodel.generated.TtMessage;

import java.time.LocalDateTime;
import java.util.UUID;

public abstract class ChatData {
	public ChatData(boolean bIsReceivedData, boolean isSocketProtocolUdp){	
		this.bIsReceivedData=bIsReceivedData;
		this.msgUuid = UUID.randomUUID().toString();
		dataSavedToDisk = null;
		
		if (bIsReceivedData){
			// The factory is called from this constructor, so an override runs before any subclass
			// constructor body or field initializer.
			mReceiveInfo = createChatReceiveInfo();
		} else {
			mSendInfo = createChatSendInfo();
		}
		
		msgType="text";
		
		this.isSocketProtocolUdp = isSocketProtocolUdp;
	}
	
	protected abstract ChatReceiveInfo createChatReceiveInfo();
	protected ChatSendInfo createChatSendInfo(){
		return new ChatSendInfo();
	}
	
	private boolean bIsReceivedData;
	public LocalDateTime createTime = LocalDateTime.now();
	public String remoteHostIpConnected;
	public int remoteHostPort;
	public boolean isSocketProtocolUdp;
	public boolean isReceivedData(){
		return bIsReceivedData;
	}
	/* unique id of this message */
	public String msgUuid; 
	public String msgType;
	/**
	 * The constructor sets only the one of these that matches the direction, leaving the other
	 * null.
	 */
	public ChatReceiveInfo mReceiveInfo;
	public ChatSendInfo mSendInfo;
	public TtMessage dataSavedToDisk;
}
