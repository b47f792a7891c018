/*
 * Handles MINA events for both server acceptors. The main work is in messageReceived: it takes a
 * decoded IpMsgData, stamps it with the sender's IP and port, and matches it to a known friend
 * whose runtime info is refreshed. It then passes the data to IpMsgReceiveSrv, stores it in
 * GlobalVars and updates the shared repaint timestamp. The other callbacks mostly log:
 * sessionOpened sets a 10-second reader idle time, and exceptionCaught closes the session.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.server;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgProtocolSrv;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgReceiveSrv;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.net.vo.PcNodeWithRuntimeInfo;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.LocalDateTime;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.FilterEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinaServerHandler extends IoHandlerAdapter {

	/**
	 * The server whose constructor created this handler.
	 */
	ChatServer chatServer;

	// 区分 服务器端 接收消息的 是 udp port 还是 tcp port
	private boolean bIsUdp;

	/**
	 * ChatServer builds one instance per acceptor: true for the datagram acceptor, false for the
	 * socket acceptor.
	 */
	public MinaServerHandler(ChatServer chatServer, boolean bIsUdp) {
		this.chatServer = chatServer;
		this.bIsUdp = bIsUdp;
	}

	// 当一个新客户端连接后触发此方法
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		Logger log = LoggerFactory.getLogger(MinaServerHandler.class);
		log.info("sessionCreated begin...");
	}

	// 当一个客户端连接进入时
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		Logger log = LoggerFactory.getLogger(MinaServerHandler.class);
		log.info("sessionOpened begin...");
		IoSessionConfig isc = session.getConfig();
		// MINA counts idle time in seconds, so sessionIdle fires after 10 s with no incoming data;
		// since sessionIdle only logs, an idle session stays open.
		isc.setIdleTime(IdleStatus.READER_IDLE, 10);
	}

	// 当客户端发送消息到达时
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {

		Logger log = LoggerFactory.getLogger(MinaServerHandler.class);

		log.info("server messageReceived begin...bIsUdp:" + this.bIsUdp + ",message:" + message + ",session:" + session);

		SocketAddress remoteAddress = session.getRemoteAddress();
		// The cast relies on MINA's NIO socket and datagram transports reporting an
		// InetSocketAddress.
		InetSocketAddress isa = (InetSocketAddress) remoteAddress;
		log.info("from:" + isa.getAddress().getHostAddress());

		if (message instanceof IpMsgData) {
			log.info("is IpMsgData");
			IpMsgData dRecv = (IpMsgData) message;

			// received at socket server
			boolean bAtSocketServer = true;

			IpMsgReceiveSrv imrs = new IpMsgReceiveSrv();
			IpMsgProtocolSrv imps = new IpMsgProtocolSrv();

			// The sender's address is written into the message before the friend lookup and the
			// receive service see it.
			dRecv.remoteHostIpConnected = isa.getAddress().getHostAddress();
			dRecv.remoteHostPort = isa.getPort();

			// received from Others and Self
			PcNodeWithRuntimeInfo friend = imps.findMatchFriend(dRecv);
			// Additional data is decoded on both branches, so imrs.messageReceived always gets a
			// decoded message; only a matched friend has its address, time and runtime info
			// refreshed.
			if (friend != null) {
				// update the ip address which received from
				friend.remoteIpConnected = dRecv.remoteHostIpConnected;

				// update friend's last-received-time
				friend.lastReceivedTime = LocalDateTime.now();

				// decode additional data and update friend's runtime info
				dRecv.decodeAdditionalForRecv();
				imrs.updateRuntimeInfoWithoutIp(dRecv, friend);
			} else {
				dRecv.decodeAdditionalForRecv();
			}

			// continue another receive process
			imrs.messageReceived(session, dRecv, bAtSocketServer);

			// The message is stored only after the receive service has handled it.
			GlobalVars.addReceivedMsg(dRecv);
			log.info("GlobalVars.gReceivedIpMsgNumToMsgMap.size():" + GlobalVars.gReceivedIpMsgNumToMsgMap.size());

			// Updated for every IpMsgData received, whether or not a friend matched.
			GlobalVars.gTimeRequestRepaintChatHisAtChatTab = LocalDateTime.now();

		} else {
			// Any message the codec did not turn into IpMsgData is logged and dropped.
			log.warn("bad type of message:" + message);
		}

		log.info("server messageReceived end,message:" + message + ",session:" + session);
	}

	// 客户端安全断开时
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		Logger log = LoggerFactory.getLogger(MinaServerHandler.class);
		log.info("sessionClosed begin...");
		SocketAddress remoteAddress = session.getRemoteAddress();
		InetSocketAddress isa = (InetSocketAddress) remoteAddress;
		log.info("disconnect from :" + isa.getAddress().getHostAddress());
	}

	// 发生异常时触发
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		Logger log = LoggerFactory.getLogger(MinaServerHandler.class);
		log.error("exceptionCaught begin...");
		log.error(cause.getMessage(), cause);
		// closeNow closes at once without flushing pending writes, so the session ends on any
		// handler or filter error.
		session.closeNow();
		log.error("exceptionCaught end");
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		Logger log = LoggerFactory.getLogger(MinaServerHandler.class);
		log.info("sessionIdle ...");
	}

	@Override
	public void event(IoSession session, FilterEvent event) throws Exception {
		// Keeps IoHandlerAdapter's default handling.
		super.event(session, event);
	}

	@Override
	public void inputClosed(IoSession session) throws Exception {
		super.inputClosed(session);
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		Logger log = LoggerFactory.getLogger(MinaServerHandler.class);
		log.info("messageSent begin..." + this.bIsUdp);
		// Only logs which transport sent, then defers to the adapter's default.
		super.messageSent(session, message);
	}
}
