/*
 * Describes a remote peer by id, port, memo, a comma-separated list of IPs or host names, and a
 * map of settings. A message belongs to the peer only if its address is an exact list entry and
 * its UDP flag agrees with the peer's non-file protocol setting.
 */
package com.daltevo.ipchat.net.vo;

import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.srv.LocalDataSrv;
import com.daltevo.ipchat.srv.MessageSrv;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PcNode {
	public String nodeUuid;
	public int socketAddrPort;
	public String memo;	
	
	public String multiRemoteHostIps;
	public static final char SEP_CHAR_IP=',';
	
	public Map<String,String> dataMap=new HashMap<String, String>();
	
    public String pickOneRemoteHostIp(){
   	 if (StringUtils.isEmpty(multiRemoteHostIps)){
   		 return null;
   	 }
   	 
   	 // For "a,,b" the split gives "a", "" and "b", so "a" is returned, and a list made only of
   	 // commas returns null.
   	 String[] ipArr = multiRemoteHostIps.split(new String(new char[]{SEP_CHAR_IP}));
   	 for(String ip:ipArr){
   		 if (StringUtils.isNotEmpty(ip)){
   	        return ip;
   		 }
   	 }
   	 return null;
    }
    
 	public boolean matchOneIpOrHostname(IpMsgData m) {
		// Wrapping both the list and the probe in commas makes indexOf match whole entries only.
		// For the list "a,b", ",a," is found but ",ab," is not.
		String ipList = SEP_CHAR_IP + multiRemoteHostIps + SEP_CHAR_IP;
		
		// An outgoing message is matched by its target name, and a received one by the address it
		// came from.
		if (m.mSendInfo!=null){
			int idx = ipList.indexOf(SEP_CHAR_IP + m.mSendInfo.remoteHostNameOrIpToSend + SEP_CHAR_IP);
			if (idx < 0){
				return false;
			}
		} else {
			int idx = ipList.indexOf(SEP_CHAR_IP + m.remoteHostIpConnected + SEP_CHAR_IP);
			if (idx < 0){
				return false;
			}
		}

		String strProtocolThis = 
				dataMap.get(LocalDataSrv.FRIENDS_KEY_SOCKET_PROTOCOL_NON_FILE);
		MessageSrv mgSrv = new MessageSrv();
		boolean isSocketProtocolUdpThis = mgSrv.isUdpProtocol(strProtocolThis);
		// Even a matching address fails if the transport differs from the peer's configured one.
		if (isSocketProtocolUdpThis != m.isSocketProtocolUdp){
			return false;
		}
		return true;
	}
	
	public void copyNonRuntimeInfoTo(PcNodeWithRuntimeInfo pn){
		pn.multiRemoteHostIps = multiRemoteHostIps;
		pn.socketAddrPort = socketAddrPort;
		pn.memo = memo;
	}
}
