/*
 * Sends an IpMsgData to its remote host, either through a cached Apache MINA connector (UDP
 * datagram or TCP socket, as IpMsgSendSrv chooses) or through a one-shot JRE DatagramSocket. The
 * MINA path keys connectors and sessions by host, port and transport. When the cached pair is
 * missing or dead, it disposes the old connector, builds a new one, installs logging and codec
 * filters plus a MinaClientHandler, and starts an asynchronous connect whose listener stores the
 * new session. The sender then polls the session map for up to about three seconds before handing
 * the message to IpMsgProtocolSrv.sendData. Both maps are synchronized because the connect
 * listener writes them from a MINA thread.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.client;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.IpMsgConsts;
import com.daltevo.ipchat.net.protocol.ipmsg.codec.IpMsgDataCodecFactory;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgProtocolSrv;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgSendSrv;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.srv.LocalDataSrv;
import com.daltevo.ipchat.vo.AppConfigData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatClient {
	public static final SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd_HHmmss");
	/**
	 * Keyed as "host!port!udpFlag", so the same peer can hold one UDP and one TCP connector at
	 * once; an entry is overwritten when its connector is no longer active.
	 */
	Map<String,IoConnector>  mHostPortToConnector = Collections.synchronizedMap(new HashMap<String,IoConnector>());
	/**
	 * Only the connect listener adds entries here, so an entry's presence is the signal that the
	 * connect for that key has finished and been set up.
	 */
	Map<String,IoSession>  mHostPortToSession = Collections.synchronizedMap(new HashMap<String,IoSession>());
	public void send(IpMsgData voTobeSend) throws IOException, InterruptedException{
		Logger log=LoggerFactory.getLogger(ChatClient.class);
		log.info("send begin...");
		GlobalVars.gLocalDataSrv.getAppConfigData();
		IpMsgSendSrv imss=new IpMsgSendSrv();
		boolean bIsUdp=imss.isUseUdpToSend(voTobeSend);
		// 0 selects the MINA path; 1 selects the raw JRE socket, which always sends by UDP
		// whatever bIsUdp says.
		int sendTech=0;//0-mina,1-jre
		if(sendTech==0){
			sendByMinaConnector(voTobeSend, bIsUdp);
		}else{
			sendByJreUdpSocket(voTobeSend);
		}
	}
	private void sendByMinaConnector(IpMsgData voTobeSend, boolean bIsUdp) throws InterruptedException {
		Logger log=LoggerFactory.getLogger(ChatClient.class);
		log.info("sendByMinaNioSocketConnector begin..."+bIsUdp);
		// Built before the cache lookup because initMinaConnector needs the same address for
		// connect.
		final InetSocketAddress isa = new InetSocketAddress(voTobeSend.mSendInfo.remoteHostNameOrIpToSend, voTobeSend.remoteHostPort);
		// connectors and sessions are cached per host, port and transport
		String hostPortKey=voTobeSend.mSendInfo.remoteHostNameOrIpToSend+"!"+voTobeSend.remoteHostPort+"!"+bIsUdp;
		IoConnector connector=mHostPortToConnector.get(hostPortKey);
		IoSession session=mHostPortToSession.get(hostPortKey);
		// The cache is reused only when both the connector is active and the session is still
		// connected; otherwise the stale session is removed so the polling loop below waits for
		// the new connect instead of picking up the dead session.
		if(!(connector!=null&&connector.isActive()&&session!=null&&session.isConnected())){
			session=null;
			mHostPortToSession.remove(hostPortKey);
			// The replaced connector's selector and I/O threads are released.
			if(connector!=null){
				connector.dispose();
			}
			
			if(bIsUdp){
				connector=new NioDatagramConnector();
				mHostPortToConnector.put(hostPortKey, connector);
			}else{
				connector=new NioSocketConnector();
				mHostPortToConnector.put(hostPortKey, connector);
			}
			initMinaConnector(hostPortKey, connector, voTobeSend, isa, bIsUdp);
		}
		log.info("wait for connector connected");
		// Polls at most 10 times with 300 ms sleeps, about 3 s in total. If the connect has not
		// completed by then, session stays null and this call sends nothing. The connector stays
		// cached, so a later send can reuse the session once the connect finishes; a send before
		// that replaces and disposes it.
		for(int i=0;i<10;i++){
			session=mHostPortToSession.get(hostPortKey);
			if(session!=null)
				break;
			Thread.sleep(300);
		}
		log.info("after wait, session:"+session);
		IpMsgProtocolSrv imps=new IpMsgProtocolSrv();
		// A null session means no send happens and no exception is raised to the caller.
		if(session!=null){
			imps.sendData(session, voTobeSend);
		}
		log.info("sendByMinaNioSocketConnector end");
	}
	private void sendByJreUdpSocket(final IpMsgData vo) throws IOException {
		Logger log=LoggerFactory.getLogger(ChatClient.class);
		log.info("sendByJreUdpSocket begin...");
		try(
		    final DatagramSocket socket=new DatagramSocket();
		    ){
			String msgSender1=vo.mHeader.strUserNameInHeader;
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			// The additional section is encoded to bytes first; it is appended after the header
			// text, which is encoded separately.
			vo.mAdditional.encode(baos);
			byte[] bAdditionalSection=baos.toByteArray();
			String msgToIpOrHostname=vo.mSendInfo.remoteHostNameOrIpToSend;
			int msgToPort=vo.remoteHostPort;
			InetSocketAddress msgToAddrSa=new InetSocketAddress(msgToIpOrHostname,msgToPort);
			// Connecting the datagram socket fixes the peer, so the packet needs no address and
			// receive accepts replies from that peer only.
			socket.connect(msgToAddrSa);
			log.info("socket.isConnected():"+socket.isConnected());
			log.info("try send to ("+msgToIpOrHostname+":"+msgToPort+") from ("+vo.mHeader.strHostNameInHeader+"/"+msgToIpOrHostname+":"+vo.remoteHostPort+") ...");
			String strMsgNo=vo.mHeader.strMsgKey;
			// User name and host name both pass through encodeUserNameAndHostAddr before being
			// placed between the colon separators of the header.
			String msgSender2=new IpMsgProtocolSrv().encodeUserNameAndHostAddr(msgSender1);
			String strMsgFromLocalAddr2=new IpMsgProtocolSrv().encodeUserNameAndHostAddr(vo.mHeader.strHostNameInHeader);
			long lSentCmd=IpMsgConsts.IPMSG_SENDMSG | IpMsgConsts.IPMSG_SENDCHECKOPT | IpMsgConsts.IPMSG_UTF8OPT;
			// Header layout is "1:<msgKey>:<user>:<host>:<command>:". The command is the fixed
			// value above, not the command in vo.mHeader.
			String strToSendWholeWithoutAdditionalSection="1:"+strMsgNo+":"+msgSender2+":"+strMsgFromLocalAddr2+":"+lSentCmd+":";
			ByteArrayOutputStream os=new ByteArrayOutputStream();
			AppConfigData acd=GlobalVars.gLocalDataSrv.getAppConfigData();
			String msgCharsetName=acd.sendMsgCharsetName;
			// Only the header text uses the configured charset; the additional section bytes are
			// written exactly as the encoder produced them.
			os.write(strToSendWholeWithoutAdditionalSection.getBytes(msgCharsetName));
			os.write(bAdditionalSection);
			os.flush();
			byte[] bufferToSend=os.toByteArray();
			DatagramPacket packetToSend=new DatagramPacket(bufferToSend,bufferToSend.length);
			socket.send(packetToSend);
			log.info("after sent,try got response ...");
			// A reply longer than 10000 bytes is truncated to the buffer by DatagramPacket.
			byte[] bufferToRecv=new byte[10000];
			DatagramPacket packetToRecv=new DatagramPacket(bufferToRecv,bufferToRecv.length);
			try{
				// Waits up to 5 s for a single reply. A timeout or any other receive failure is
				// only logged, so the method still returns normally after sending.
				socket.setSoTimeout(5000);
				socket.receive(packetToRecv);
				byte[] dataReceived=packetToRecv.getData();
				log.info("after received:"+dataReceived);
			}catch(Exception e){
				log.error(e.getMessage(),e);
			}
			socket.close();
		}
		log.info("sendByJreUdpSocket end");
	}
	private void initMinaConnector(final String hostPortKey, IoConnector connector, IpMsgData voTobeSend, InetSocketAddress isa, boolean isUdpProtocol) {
		Logger log = LoggerFactory.getLogger(ChatClient.class);
		log.info("initMinaConnector begin");
		// 8000 ms stays in effect when the config key is absent or not a number; parseInt then
		// throws, and the exception is caught and logged.
		int iConnectTimeoutMillis=8*1000;
		LocalDataSrv lds=GlobalVars.gLocalDataSrv;
		AppConfigData acd=lds.getAppConfigData();
		String strTimeoutMs=acd.dataMap.get(LocalDataSrv.APP_CONFIG_KEY_SOCKET_CONNECTION_TIMEOUT_MS);
		try{
			iConnectTimeoutMillis=Integer.parseInt(strTimeoutMs);
		}catch(Exception e){
			log.error(e.getMessage(),e);
		}
		connector.setConnectTimeoutMillis(iConnectTimeoutMillis);
		DefaultIoFilterChainBuilder chain = connector.getFilterChain();
		//only add codec,loggingfilter
		chain.addLast("logger", new LoggingFilter());
		final boolean bRunInServer=false;
		// The first flag marks the codec as client side; the second picks datagram or stream
		// framing to match the connector.
		chain.addLast("ipmsg_codec", new ProtocolCodecFilter(new IpMsgDataCodecFactory(bRunInServer,isUdpProtocol)));
		MinaClientHandler mch=new MinaClientHandler(isUdpProtocol);
		connector.setHandler(mch);
		String remoteHostIp= voTobeSend.mSendInfo.remoteHostNameOrIpToSend;
		log.info("begin connector.connect to:"+remoteHostIp+":"+voTobeSend.remoteHostPort);
		// The connect is asynchronous: this method returns at once, and the session appears in the
		// map only when the listener runs.
		ConnectFuture cf = connector.connect(isa);
		log.info("after connector.connect,cf.awaitUninterruptibly() begin...");
		log.info("call cf.addListener");
		IpMsgProtocolSrv imps=new IpMsgProtocolSrv();
		cf.addListener(new IoFutureListener<ConnectFuture>(){
			@Override
			public void operationComplete(ConnectFuture future) {
				log.info("operationComplete begin of ConnectFuture,.."+future.isConnected());
				// onAfterOpened runs before the session is put in the map, so the sender's polling
				// loop cannot use the session until that setup is done. The session is also added
				// to the global client session list, for UDP and TCP alike.
				if(future.isConnected()){
					log.info("connected to peer");
					IoSession session = future.getSession();
					imps.onAfterOpened(session, voTobeSend);
					mHostPortToSession.put(hostPortKey, session);
					log.info("end call mch.sendData(session)");
					GlobalVars.gIoSessionListOfUdpClientConnector.add(session);
				}else{
					log.error("Not connected to "+voTobeSend.mSendInfo.remoteHostNameOrIpToSend+":"+voTobeSend.remoteHostPort+"...exiting");
				}
			}
		});
		log.info("after cf.addListener");
	}
}
