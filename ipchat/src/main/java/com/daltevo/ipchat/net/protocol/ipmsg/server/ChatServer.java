/*
 * Listens on one port for both UDP and TCP, each through an Apache MINA acceptor whose filter
 * chain logs traffic and then applies the IpMsg codec, with both acceptors feeding a
 * MinaServerHandler tagged with its transport. The constructor does not throw on a bind failure:
 * it reports each transport's outcome through the caller's flags and error list, so one transport
 * can run while the other failed. close() disposes both acceptors, each in its own try block, so a
 * failure on one still lets the other be released.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.server;

import com.daltevo.ipchat.net.protocol.ipmsg.codec.IpMsgDataCodecFactory;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.DatagramSessionConfig;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatServer implements Closeable {

	private int iListenPort;

	private NioDatagramAcceptor udpAcceptor;

	private NioSocketAcceptor tcpAcceptor;

	/**
	 * The flags are only ever set true, so the caller must pass them in as false; the list must
	 * accept adds and gains zero, one or two entries, one for each transport that failed.
	 */
	public ChatServer(int iListenPort, MutableBoolean hStartUdpServer, MutableBoolean hStartTcpServer,
			List<IOException> runtimeExceptionList) {
		Logger log = LoggerFactory.getLogger(ChatServer.class);
		log.info("constructor begin...,iListenPort:" + iListenPort);
		this.iListenPort = iListenPort;

		// Passed as the first codec argument for both transports; the second argument tells the
		// codec whether it serves UDP (true) or TCP (false).
		boolean bRunInServer = true;

		// udp
		log.info("setting for udp acceptor");
		try {

			this.udpAcceptor = new NioDatagramAcceptor();
			this.udpAcceptor.setHandler(new MinaServerHandler(this, true));
			DefaultIoFilterChainBuilder chain = this.udpAcceptor.getFilterChain();

			// add logging
			chain.addLast("logger", new LoggingFilter());

			// add protocol encoder and decoder
			IpMsgDataCodecFactory codecFactory = new IpMsgDataCodecFactory(bRunInServer, true);
			// Added after the logger, so on receive the logger sees the raw bytes before the codec
			// turns them into message objects.
			chain.addLast("ipmsg_codec", new ProtocolCodecFilter(codecFactory));

			DatagramSessionConfig dcfg = this.udpAcceptor.getSessionConfig();
			// Set before bind so the option applies to the bound socket.
			dcfg.setReuseAddress(true);
			this.udpAcceptor.bind(new InetSocketAddress(this.iListenPort));
			// Reached only when bind returned without an exception.
			hStartUdpServer.setTrue();
		} catch (IOException err) {

			log.error(err.getMessage(), err);
			String infoMessage = "udp port " + this.iListenPort + " already in used";
			// The original exception is kept as the cause, and the new message carries the port
			// number for the caller.
			IOException errNew = new IOException(infoMessage, err);
			runtimeExceptionList.add(errNew);
		}

		// tcp
		log.info("setting for tcp acceptor");
		try {
			this.tcpAcceptor = new NioSocketAcceptor();
			this.tcpAcceptor.setHandler(new MinaServerHandler(this, false));
			DefaultIoFilterChainBuilder chain = this.tcpAcceptor.getFilterChain();

			// add logging
			chain.addLast("logger", new LoggingFilter());

			// add protocol encoder and decoder
			IpMsgDataCodecFactory codecFactory = new IpMsgDataCodecFactory(bRunInServer, false);
			chain.addLast("ipmsg_codec", new ProtocolCodecFilter(codecFactory));

			SocketSessionConfig scfg = this.tcpAcceptor.getSessionConfig();
			scfg.setReuseAddress(true);
			// TCP and UDP have separate port spaces, so binding the same number again does not
			// clash with the UDP bind above.
			this.tcpAcceptor.bind(new InetSocketAddress(this.iListenPort));
			hStartTcpServer.setTrue();
		} catch (IOException err) {
			log.error(err.getMessage(), err);
			String infoMessage = "tcp port " + this.iListenPort + " already in used";
			IOException errNew = new IOException(infoMessage, err);
			runtimeExceptionList.add(errNew);
		}

		log.info("constructor end");
	}

	@Override
	public void close() throws IOException {
		Logger log = LoggerFactory.getLogger(ChatServer.class);
		log.info("close begin...,udpListenPort:" + iListenPort);

		log.info("close udpAcceptor..." + iListenPort);
		// Any exception is caught here so that a failure disposing UDP does not stop the TCP
		// acceptor from being disposed.
		try {
			// Setting the field to null after dispose makes a second close() skip this block.
			if (this.udpAcceptor != null) {

				this.udpAcceptor.dispose();
				this.udpAcceptor = null;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		log.info("close tcpAcceptor..." + iListenPort);
		try {
			if (this.tcpAcceptor != null) {
				this.tcpAcceptor.dispose();
				this.tcpAcceptor = null;
			}
		} catch (Exception e) {

			log.error(e.getMessage(), e);
		}

		log.info("close end");
	}
}
