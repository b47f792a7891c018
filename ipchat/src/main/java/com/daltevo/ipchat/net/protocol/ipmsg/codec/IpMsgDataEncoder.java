/*
 * Serializes an IpMsgData into the colon-separated frame the decoder parses. It writes the
 * version, msgKey, encoded user name, encoded host name and command number, each followed by a
 * colon, then the bytes the additional section writes, all as UTF-8. The finished buffer is logged
 * and handed to MINA in one write.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.codec;

import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgProtocolSrv;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpMsgDataEncoder extends ProtocolEncoderAdapter 
{
	/**
	 * Only used in log messages.
	 */
	boolean bRunInServer;
	boolean isUdpProtocol;

	public IpMsgDataEncoder(boolean bRunInServer,boolean isUdpProtocol) 
	{
		this.bRunInServer=bRunInServer;
		this.isUdpProtocol=isUdpProtocol;
	}

	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception 
	{
        Logger log = LoggerFactory.getLogger(IpMsgDataEncoder.class);
		
		log.info("encode begin,bRunInServer:"+bRunInServer+",isUdpProtocol:"+isUdpProtocol);
		
		SocketAddress saRemote=session.getRemoteAddress();
		InetSocketAddress isaRemote=(InetSocketAddress) saRemote;
		SocketAddress saLocal=session.getLocalAddress();
		InetSocketAddress isaLocal=(InetSocketAddress) saLocal;
		
		IpMsgProtocolSrv pl=new IpMsgProtocolSrv();
		
		IpMsgData d=(IpMsgData)message;
		
		String msgCharsetName="utf-8";
		
	    /*
	     * version:msgKey:userName:hostName:sentCmd:additional
	     * fields are separated by colons
	     */
		IoBuffer buffer = IoBuffer.allocate(12);
		buffer.setAutoExpand(true);
		
		byte[] sepByte=":".getBytes(msgCharsetName);
		
		// strProtocolVersion and strMsgKey must be non-null for getBytes. Exactly five separators
		// precede the additional bytes, matching the decoder's rule that a header ends at the
		// fifth colon.
		byte[] bArrVer=d.mHeader.strProtocolVersion.getBytes(msgCharsetName);
		buffer.put(bArrVer);
		
		buffer.put(sepByte);
		
		byte[] bArrMsgKey=d.mHeader.strMsgKey.getBytes(msgCharsetName);
		buffer.put(bArrMsgKey);
		buffer.put(sepByte);
		
		byte[] bArrUserName=pl.encodeUserNameAndHostAddr(d.mHeader.strUserNameInHeader).getBytes(msgCharsetName);
		buffer.put(bArrUserName);
		buffer.put(sepByte);
		
		byte[] bArrHostName=pl.encodeUserNameAndHostAddr(d.mHeader.strHostNameInHeader).getBytes(msgCharsetName);
		buffer.put(bArrHostName);
		buffer.put(sepByte);
		
		byte[] bArrSentCmd=(""+d.mHeader.lSentCmd).getBytes(msgCharsetName);
		buffer.put(bArrSentCmd);
		buffer.put(sepByte);
		
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		// Additional bytes follow the last colon without any length field; the decoder takes
		// everything after the fifth colon as this section.
		d.mAdditional.encode(baos);
		
		byte[] bArrAdditional=baos.toByteArray();
		buffer.put(bArrAdditional);
		
		// Flip sets the limit to the bytes written and the position to 0, so the buffer reads as
		// the whole frame.
		buffer.flip();
		log.info("total bytes to send,bRunInServer:"+bRunInServer);
		
		int pos=buffer.position();
		int limit=buffer.limit();
		
		try
		{
			byte[] arrTest=new byte[buffer.remaining()];
			buffer.get(arrTest);
			pl.logBytes(arrTest,"encode-logBytes",isaLocal, isaRemote);
		}
		finally
		{

			// Restores the position moved by the logging copy; without this, out.write would send
			// an empty buffer.
			buffer.position(pos);
			buffer.limit(limit);
		}
		
		log.info("begin out.write(buffer)");
		
		out.write(buffer);
		
		log.info("encode end");
	}
}
