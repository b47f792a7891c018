/*
 * Adds what is learned about a peer while running: names, group, host, connected address, last
 * receive time and text message count. Part of this state can be carried from a saved node to a
 * fresh node with the same nodeUuid. Matching first compares connected addresses directly and
 * falls back to the PcNode list check.
 */
package com.daltevo.ipchat.net.vo;

import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

public class PcNodeWithRuntimeInfo extends PcNode {
	public String remoteUserNickName;
	public String remoteUserLogonName;
	public String userGroupName;
	public String hostname;
	public String remoteIpConnected;
	
	public LocalDateTime lastReceivedTime = null;	
	public int iTextMsgCount;	
	
	/**
	 * Only names, group, host and count are copied. remoteIpConnected and lastReceivedTime stay as
	 * they were in the target.
	 */
	public void copyRuntimeInfoTo(PcNodeWithRuntimeInfo pn){
	    pn.remoteUserNickName = this.remoteUserNickName;
	    pn.remoteUserLogonName = this.remoteUserLogonName;
	    pn.userGroupName = this.userGroupName;
	    pn.hostname = this.hostname;
	    pn.iTextMsgCount = this.iTextMsgCount;
	}
	
	/**
	 * Every saved entry must be a PcNode, and both sides of an id match must be
	 * PcNodeWithRuntimeInfo, or the casts throw. Each matching entry is copied in turn, so the
	 * last match wins. Two null ids count as equal.
	 */
	public void copyRuntimeInfo(Object[] pnArrSaved, PcNode pn){
        for(int i=0; i<pnArrSaved.length; i++){
        	PcNode saved = (PcNode)pnArrSaved[i];
        	if (StringUtils.equals(pn.nodeUuid, saved.nodeUuid)){
        		PcNodeWithRuntimeInfo pnrSaved = (PcNodeWithRuntimeInfo)saved;
        		PcNodeWithRuntimeInfo prn = (PcNodeWithRuntimeInfo)pn;
        		pnrSaved.copyRuntimeInfoTo(prn);
        	}
        }
	}
	
	@Override
	public boolean matchOneIpOrHostname(IpMsgData m) {
        if (StringUtils.isNotEmpty(remoteIpConnected) &&
        	StringUtils.isNotEmpty(m.remoteHostIpConnected)){
		    // Both branches apply the same equality test, so equal connected addresses match in
		    // either direction. Anything else goes to the list check.
		    if (m.isReceivedData()){
		    	if (StringUtils.equals(m.remoteHostIpConnected, remoteIpConnected)){
		    		return true;
		    	}
		    } else {
		    	if (StringUtils.isNotEmpty(m.remoteHostIpConnected) && 
		    		StringUtils.equals(m.remoteHostIpConnected, remoteIpConnected)){
		    		return true;
		    	}
		    }
        }
		
		return super.matchOneIpOrHostname(m);
	}
	
    /**
     * Activity is judged only by the last receive time, which stays null until it is set.
     */
    public LocalDateTime lastActiveTime(){
    	return lastReceivedTime;
    }
}
