/*
 * Handles MINA events for the connectors that ChatClient creates. On each completed write it
 * stamps the message's send-end time and flags the chat view for repaint. On each received
 * IpMsgData it decodes the additional section, overwrites the peer port and IP with the real
 * session address, and passes the message to IpMsgReceiveSrv before storing it globally.
 * Exceptions are recorded in the global error holder and close the session, which makes ChatClient
 * build a fresh connector on the next send. The other lifecycle callbacks only log.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.client;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.IpMsgConsts;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgReceiveSrv;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.LocalDateTime;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinaClientHandler extends IoHandlerAdapter
{
	/**
	 * Used only in log output; UDP and TCP are handled identically.
	 */
	boolean bIsUdp;
	public MinaClientHandler(boolean bIsUdp){
		this.bIsUdp=bIsUdp;
	}
    @Override
    public void sessionCreated( IoSession session ) throws Exception
    {
    	Logger log=LoggerFactory.getLogger(MinaClientHandler.class);
    	log.info("sessionCreated begin...");
    }

    @Override
    public void sessionOpened( IoSession session ) throws Exception
    {
    	Logger log=LoggerFactory.getLogger(MinaClientHandler.class);
    	log.info("sessionOpened begin...");
    	log.info("sessionOpened end");
    }

    @Override
    public void messageSent( IoSession session, Object message )
        throws Exception
    {
    	Logger log=LoggerFactory.getLogger(MinaClientHandler.class);
    	log.info("messageSent begin..."+bIsUdp);
    	// Assumes every message written through these sessions is an IpMsgData; any other type
    	// throws ClassCastException here.
    	IpMsgData d=(IpMsgData)message;
        long lClass = d.mHeader.getCmdClass();
        long lCmdOpt = d.mHeader.getCmdOpt();
        String strInfo="messageSent d.strProtocolVersion:"+d.mHeader.strProtocolVersion+", d.strMsgKey:"+d.mHeader.strMsgKey+", d.strSentUserName:"+d.mHeader.strUserNameInHeader+", d.strSentHostName:"+d.mHeader.strHostNameInHeader+",iClass:"+lClass+",iCmdOpt:"+lCmdOpt+",remoteHostIpConnected:"+d.remoteHostIpConnected+",remoteHostNameOrIpToSend:"+d.mSendInfo.remoteHostNameOrIpToSend;
    	log.info(strInfo);
    	// Set when MINA reports the write finished, which can be later than the moment sendData
    	// was called.
    	d.mSendInfo.dLastSendEndTime=LocalDateTime.now();
        // only these command classes are expected to be sent
        if(lClass!=IpMsgConsts.IPMSG_SENDMSG&&lClass!=IpMsgConsts.IPMSG_RECVMSG&&lClass!=IpMsgConsts.IPMSG_BR_ENTRY&&lClass!=IpMsgConsts.IPMSG_ANSENTRY&&lClass!=IpMsgConsts.IPMSG_BR_EXIT){
        	// Only logged; the message has already gone out by this point.
        	log.error("Unsupported command:"+lClass);
        }
        GlobalVars.gTimeRequestRepaintChatHisAtChatTab=LocalDateTime.now();
    	log.info("messageSent end");
    }

    @Override
    public void messageReceived( final IoSession session, Object message ) throws Exception
    {
    	Logger log=LoggerFactory.getLogger(MinaClientHandler.class);
    	log.info("client messageReceived begin...,bIsUdp:"+bIsUdp+",message:"+message+",session:"+session);
		final SocketAddress remoteAddress = session.getRemoteAddress();
	    // The cast holds for NIO socket and datagram sessions, whose remote addresses are
	    // InetSocketAddress.
	    final InetSocketAddress isa = (InetSocketAddress)remoteAddress;
	    String remoteIpConnected=isa.getAddress().getHostAddress();
		log.info("c from:"+remoteIpConnected);
    	if( message instanceof IpMsgData){
    		log.info("is IpMsgData");
    		final IpMsgData dRecv = ( IpMsgData )message;
    		log.info(",dRecv.key:"+dRecv.mHeader.strMsgKey);
            long lRecvClass = dRecv.mHeader.getCmdClass();
            long lRecvCmdOpt = dRecv.mHeader.getCmdOpt();
            String strInfo="dRecv.strProtocolVersion:"+dRecv.mHeader.strProtocolVersion+", d.strMsgKey:"+dRecv.mHeader.strMsgKey+", d.strSentUserName:"+dRecv.mHeader.strUserNameInHeader+", d.strSentHostName:"+dRecv.mHeader.strHostNameInHeader+",lRecvClass:"+lRecvClass+",lRecvCmdOpt:"+lRecvCmdOpt+" from:"+remoteIpConnected;
    		log.info(strInfo);
    		log.info("addtional section:");
    		final boolean bAtSocketServer=false;
    		IpMsgReceiveSrv imrs=new IpMsgReceiveSrv();
    		// Order matters: the additional section is decoded first, then the peer port and IP
    		// from the session replace whatever the message carried, and only then is the message
    		// passed to the receive service and the global store.
    		dRecv.decodeAdditionalForRecv();
    		dRecv.remoteHostPort=isa.getPort();
    		dRecv.remoteHostIpConnected=isa.getAddress().getHostAddress();
    		// false tells the receive service that the message arrived on the client side rather
    		// than at the local server.
    		imrs.messageReceived(session,dRecv,bAtSocketServer);
    		// Stored only after the receive service returns; if that service throws, the message
    		// is not added.
    		GlobalVars.addReceivedMsg(dRecv);
    		log.info("GlobalVars.gReceivedIpMsgNumToMsgMap..size():"+GlobalVars.gReceivedIpMsgNumToMsgMap.size());
    		GlobalVars.gTimeRequestRepaintChatHisAtChatTab=LocalDateTime.now();
    	}else{
    		// Anything the codec yields that is not IpMsgData is logged and dropped.
    		log.warn("bad type of message:"+message);
    	}
    	log.info("client messageReceived end,message:"+message+",session:"+session);
    }

    @Override
    public void sessionClosed( IoSession session ) throws Exception
    {
    	Logger log=LoggerFactory.getLogger(MinaClientHandler.class);
    	log.info("sessionClosed begin...");
    	final SocketAddress remoteAddress = session.getRemoteAddress();
        final InetSocketAddress isa = (InetSocketAddress)remoteAddress;
        log.info("disconnect from :"+isa.getAddress().getHostAddress());
    	log.info("sessionClosed end");
    }

    @Override
    public void exceptionCaught( IoSession session, Throwable cause ) throws Exception
    {
    	Logger log=LoggerFactory.getLogger(MinaClientHandler.class);
    	log.error("exceptionCaught begin...");
    	log.error(cause.getMessage(),cause);
    	// Only the latest error is kept: time and text overwrite the previous values, and the text
    	// can be null when the cause has no message.
    	GlobalVars.gBackgroundThreadErrorInfo.time=LocalDateTime.now();
    	GlobalVars.gBackgroundThreadErrorInfo.info=cause.getMessage();
    	final SocketAddress remoteAddress = session.getRemoteAddress();
        final InetSocketAddress isa = (InetSocketAddress)remoteAddress;
        String remoteIp=isa.getAddress().getHostAddress();
        log.info("error communicate with:"+remoteIp);
        // Closing at once makes ChatClient's isConnected check fail, so the next send to this key
        // replaces both the connector and the session.
        session.closeNow();
    	log.error("exceptionCaught end");
    }

    @Override
    public void sessionIdle( IoSession session, IdleStatus status ) throws Exception
    {
    	Logger log=LoggerFactory.getLogger(MinaClientHandler.class);
    	log.info("sessionIdle begin...");
    	log.info("sessionIdle end");
    }
}
