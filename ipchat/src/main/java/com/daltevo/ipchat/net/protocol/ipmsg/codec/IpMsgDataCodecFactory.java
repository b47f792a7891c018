/*
 * Builds one encoder and one decoder from the server and UDP flags, then returns that same pair
 * for every session MINA asks about. Any per-session state must therefore live in session
 * attributes rather than in these objects.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpMsgDataCodecFactory implements ProtocolCodecFactory
{
	/**
	 * Created once in the constructor; getEncoder and getDecoder ignore the session argument.
	 */
	private final IpMsgDataEncoder encoder;
	private final IpMsgDataDecoder decoder;
	
	public IpMsgDataCodecFactory(boolean bRunInServer,boolean isUdpProtocol) 
	{
        Logger log = LoggerFactory.getLogger(IpMsgDataCodecFactory.class);
		log.info("bRunInServer:"+bRunInServer+",isUdpProtocol:"+isUdpProtocol);
		
		encoder = new IpMsgDataEncoder(bRunInServer,isUdpProtocol);
		decoder = new IpMsgDataDecoder(bRunInServer,isUdpProtocol);
	}

    
	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception 
	{
		return decoder;
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception 
	{
		return encoder;
	}
}
