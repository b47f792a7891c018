/*
 * Reassembles frames of the form version:msgKey:user:host:cmd:additional from MINA buffers.
 * doDecode scans each chunk for colons. Once at least five are present (on a stream session, also
 * the NUL that ends the additional section's text), decodeHeader builds an IpMsgData from the text
 * between them, which is passed downstream at once and stored in the session as pending. On a
 * stream session a later chunk is instead appended by decodeAdditional to that object's byte
 * stream if it arrives within two seconds of the object's creation and its additional section is
 * not finished.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.codec;

import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgProtocolSrv;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgReceiveInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpMsgDataDecoder extends CumulativeProtocolDecoder 
{
	/**
	 * Only logged here; isSocketProtocolUdp is also handed to each decoded IpMsgData.
	 */
	boolean bRunInServer;
	boolean isSocketProtocolUdp;
	/**
	 * Session attribute key for the IpMsgData whose additional section may still grow; each new
	 * header replaces it.
	 */
	private final String KEY_PRE_UNFINISHED_DATA="KEY_PRE_UNFINISHED_DATA";
    
	public IpMsgDataDecoder(boolean bRunInServer,boolean isSocketProtocolUdp)
    {
        Logger log = LoggerFactory.getLogger(IpMsgDataDecoder.class);
		log.info("IpMsgDataDecoder constructor, bRunInServer:"+bRunInServer+",isSocketProtocolUdp:"+isSocketProtocolUdp+",this:"+this);
		
		this.bRunInServer=bRunInServer;
		this.isSocketProtocolUdp=isSocketProtocolUdp;
    }

	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception 
	{
        Logger log = LoggerFactory.getLogger(IpMsgDataDecoder.class);
		
		SocketAddress saRemote=session.getRemoteAddress();
		// These casts assume an IP transport; any other address type throws ClassCastException.
		InetSocketAddress isaRemote=(InetSocketAddress) saRemote;
		SocketAddress saLocal=session.getLocalAddress();
		InetSocketAddress isaLocal=(InetSocketAddress) saLocal;
		
		log.info("doDecode begin,bRunInServer:"+bRunInServer+", isSocketProtocolUdp:"+isSocketProtocolUdp+" from "+isaRemote.getAddress().getHostAddress()+":"+isaRemote.getPort());
		
		if(!isSocketProtocolUdp)
		{
			log.info("debug stop for tcp data received");
		}
		
		IpMsgProtocolSrv ip=new IpMsgProtocolSrv();
		
		// Remember the initial position.
		int start0 = in.position();
		int limit0 = in.limit();
		int capacity0=in.capacity();
		
		// Empty input returns false, so the cumulative decoder waits for more bytes.
		if(in.remaining()<1)
		{
	        return false;
		}
		
		try
		{
			log.info("begin log bytes for receive,bRunInServer:"+bRunInServer+",isSocketProtocolUdp:"+isSocketProtocolUdp);
			// Copies the chunk only for logging; the finally block restores position and limit so
			// parsing starts from the same bytes.
			byte[] buffer=new byte[in.remaining()];
			in.get(buffer);
			ip.logBytes(buffer,"doDecode-logBytes",isaRemote, isaLocal);
			log.info("end log bytes for receive:"+buffer.length);
		}
		finally
		{
			// Reset to the initial position.
			in.position(start0);
			in.limit(limit0);
		}
		
		// A datagram always holds a whole frame, so only a stream session continues pending data.
		IpMsgData preUnfinisedData=isSocketProtocolUdp ? null : (IpMsgData) session.getAttribute(KEY_PRE_UNFINISHED_DATA);
		
		LocalDateTime now=LocalDateTime.now();
		// Pending data is dropped once more than 2000 ms have passed since its createTime. A chunk
		// arriving 2500 ms later is parsed as a fresh header even if the earlier additional
		// section is incomplete.
		if(preUnfinisedData!=null)
		{
			LocalDateTime d=preUnfinisedData.createTime;
			if(d!=null)
			{
				Duration duration=Duration.between(d, now);
				long ms=duration.toMillis();
				if(ms>2000)
				{
					log.warn("this is a new data,too long between pre-data first receive time:"+d.toString());
					preUnfinisedData=null;
				}
			}
		}
		if(preUnfinisedData!=null)
		{
			IpMsgDataAdditional addi=preUnfinisedData.mAdditional;
			// A pending object that reports its additional section complete is also discarded, so
			// the next chunk must start a new header.
			if(addi.hasReceivedFinished())
			{
				log.info("preUnfinisedData has finished,preUnfinisedData.getCmdClass():"+preUnfinisedData.mHeader.getCmdClass());
				preUnfinisedData=null;
			}
		}
		int VALID_COUNT_OF_COLON_IN_HEADER=5;
		List<Integer> posListOfColon=new LinkedList<Integer>();
		int iCountOf0=0;
		// Records absolute buffer indexes (position after get, minus one). Colons inside the
		// additional part are recorded too, but only the first five are used; zero bytes are
		// counted because a stream frame is complete only once the NUL after its text is in.
		while (in.hasRemaining()) 
		{
			byte current = in.get();
			if(current==0)
			{
				iCountOf0++;
			}
			if(current==':')
			{
				int position=in.position();
				posListOfColon.add(position-1);
			}
		}
		int start1 = in.position();
		int limit1 = in.limit();
		int capacity1=in.capacity();
		
		log.info("start0:"+start0+",limit0:"+limit0+",capacity0:"+capacity0+",start1:"+start1+",limit1:"+limit1+",capacity1:"+capacity1+",posListOfColon.size():"+posListOfColon.size()+",iCountOf0:"+iCountOf0);
		
		// Reset to the initial position.
		in.position(start0);
		in.limit(limit0);
		
		if(preUnfinisedData==null)
		{
			if(posListOfColon.size()>=VALID_COUNT_OF_COLON_IN_HEADER && (isSocketProtocolUdp || iCountOf0>0))
			{
				log.info("have enough data for header");
				
				try
				{
					Integer arrPosOfColon[]=new Integer[posListOfColon.size()];
					posListOfColon.toArray(arrPosOfColon);
	
					// The header ends just past the fifth colon. Example: "1:42:bob:pc:32:hi" at
					// start0 0 has colons at 1, 4, 8, 11 and 14, so endPos is 15 and "hi" becomes
					// the additional section.
					int endPos=arrPosOfColon[VALID_COUNT_OF_COLON_IN_HEADER-1]+1;
					
					IpMsgData h=decodeHeader(in,start0,endPos,arrPosOfColon);
					if(h!=null)
					{
						log.info("data has constructor a valid data ,h:"+h+",session:"+session);
						
						// The stream must be attached before decodeAdditional runs, because
						// decodeAdditional writes into bosAdditionalSection.
						ByteArrayOutputStream baos=new ByteArrayOutputStream();
						IpMsgReceiveInfo imri=(IpMsgReceiveInfo)h.mReceiveInfo;
						imri.bosAdditionalSection=baos;
						
						in.position(endPos);
						in.limit(limit0);
						if(in.remaining()>0)
						{
							log.info("decode additional section at the same time with header, not consider 2 packages receive together");
							decodeAdditional(in,endPos,limit0,h);
						}
						
						// Delivered now with the additional bytes gathered so far; later chunks
						// only grow the same object's stream and receiveTimeEnd through the
						// session attribute.
						out.write(h);
						session.setAttribute(KEY_PRE_UNFINISHED_DATA, h);
						
						log.info("end decode header");
					}
					else
					{
						log.error("data cannot constructor a valid data,just abandon data");
					}
				}
				finally
				{
					try
					{
						// Runs even if decodeHeader throws, for example NumberFormatException on a
						// non-numeric command. The chunk is therefore always consumed, and
						// returning true does not replay the same bytes.
						in.limit(limit0);
						in.position(limit0);
						int re=in.remaining();
						log.info("re:"+re);
					}
					catch(Exception err)
					{
						log.error(err.getMessage(),err);
					}
				}
				
		        return true;
			}
			else
			{
				log.info("no enough data to constructor a header,wait for a next function call");
				
				// Leaves the bytes unconsumed; returning false tells CumulativeProtocolDecoder to
				// keep them and call again when more data arrives.
				in.limit(limit0);
				in.position(start0);
				
		        return false;
			}
		}
		else
		{
			log.info("got data for Additional,preUnfinisedData.getCmdClass():"+preUnfinisedData.mHeader.getCmdClass()+",preUnfinisedData:"+preUnfinisedData);
			
			try
			{
				// The whole chunk from start0 is treated as continuation data; no header is looked
				// for.
				decodeAdditional(in,start0,limit0,preUnfinisedData);
			}
			finally
			{
				in.position(limit0);
				in.limit(limit0);
			}
			
			return true;
		}
	}
	
	/**
	 * Copies bytes [start, limit) into the pending object's bosAdditionalSection and stamps
	 * receiveTimeEnd, leaving the buffer position at limit; doDecode must already have attached
	 * the stream.
	 */
	private void decodeAdditional(IoBuffer in, int start, int limit, IpMsgData preUnfinisedData) throws IOException 
	{
        Logger log = LoggerFactory.getLogger(IpMsgDataDecoder.class);
		log.info("decodeAdditional begin");
		
		in.position(start);
		in.limit(limit);
		
		byte[] bArr=new byte[in.remaining()];
		in.get(bArr);
		
		IpMsgReceiveInfo imri=(IpMsgReceiveInfo)preUnfinisedData.mReceiveInfo;
		imri.bosAdditionalSection.write(bArr);
		
		preUnfinisedData.mReceiveInfo.receiveTimeEnd=LocalDateTime.now();
		
		log.info("decodeAdditional end");
	}

	/**
	 * Colon positions are absolute, so each is shifted by headerPosStart to index the copied
	 * array. For the example above, version is bytes 0 to 1 ("1"), msgKey starts at 2 with length
	 * 4-0-1-1=2 ("42"), then user "bob", host "pc" and command "32". An unknown version is only
	 * logged, while a non-numeric command throws; user and host go through
	 * decodeUserNameAndHostAddr.
	 */
	private IpMsgData decodeHeader(IoBuffer in,int headerPosStart,int headerLimit, Integer arrPosOfColon[]) throws UnsupportedEncodingException
	{
        Logger log = LoggerFactory.getLogger(IpMsgDataDecoder.class);
		log.info("decodeHeader begin,headerPosStart:"+headerPosStart+",headerLimit:"+headerLimit);
		
		if(headerPosStart>0)
		{
			log.debug("stop");
		}
		
		IpMsgProtocolSrv pl=new IpMsgProtocolSrv();
		
		in.position(headerPosStart);
		in.limit(headerLimit);
		
		byte bArrHeader[]=new byte[in.remaining()];
		in.get(bArrHeader);
		
		int iStart=0;
		int iLen=arrPosOfColon[0]-headerPosStart;
		String strProtocolVersion=new String(bArrHeader,iStart,iLen,"utf-8");
		
		if(!StringUtils.equals(strProtocolVersion,"1"))
		{
			if(!StringUtils.equals(strProtocolVersion,"3"))
			{
				log.warn("wrong data version:"+strProtocolVersion+", continue");
			}
		}
		
		iStart=arrPosOfColon[0]-headerPosStart+1;
		iLen=arrPosOfColon[1]-arrPosOfColon[0]-1;
		String strMsgKey=new String(bArrHeader,iStart,iLen,"utf-8");
		
		iStart=arrPosOfColon[1]-headerPosStart+1;
		iLen=arrPosOfColon[2]-arrPosOfColon[1]-1;
		String strSentUserName=new String(bArrHeader,iStart,iLen,"utf-8");
		
		iStart=arrPosOfColon[2]-headerPosStart+1;
		iLen=arrPosOfColon[3]-arrPosOfColon[2]-1;
		String strSentHostName=new String(bArrHeader,iStart,iLen,"utf-8");
		
		iStart=arrPosOfColon[3]-headerPosStart+1;
		iLen=arrPosOfColon[4]-arrPosOfColon[3]-1;
		String strSentCmd=new String(bArrHeader,iStart,iLen,"utf-8");
		
		long lSentCmd=Long.parseLong(strSentCmd);
		
		boolean bIsReceivedData=true;
		IpMsgData decodedData=new IpMsgData(bIsReceivedData,lSentCmd,isSocketProtocolUdp);
        
		decodedData.mHeader.strProtocolVersion=strProtocolVersion;
		decodedData.mHeader.strMsgKey=strMsgKey;
		decodedData.mHeader.strUserNameInHeader=pl.decodeUserNameAndHostAddr(strSentUserName);
		decodedData.mHeader.strHostNameInHeader=pl.decodeUserNameAndHostAddr(strSentHostName);
		decodedData.mHeader.lSentCmd=lSentCmd;
		
		long cmdClass = decodedData.mHeader.getCmdClass();
		long cmdOpt= decodedData.mHeader.getCmdOpt();
		
		// Begin and end times start equal; decodeAdditional advances receiveTimeEnd as chunks
		// arrive.
		decodedData.mReceiveInfo.receiveTimeBegin=LocalDateTime.now();
		decodedData.mReceiveInfo.receiveTimeEnd=decodedData.mReceiveInfo.receiveTimeBegin;

		boolean bLogHeaderOnly=true;
		pl.logMinaMessage(decodedData,bLogHeaderOnly);
		
		log.info("decodeHeader end,lSentCmd:"+lSentCmd+",cmdClass:"+cmdClass+",cmdOpt:"+cmdOpt);
		
		return decodedData;
	}
}
