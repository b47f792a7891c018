/*
 * Handles decoded messages arriving on a MINA session. messageReceived stores the sender's address
 * on the message, decodes its additional section again from the bytes buffered in its receive
 * info, and then picks a handler by the header's command class. Only the handlers for classes 1
 * and 32 write a reply. Each reply is built by IpMsgSendSrv.createData for the same remote address
 * and transport flag, and is written back on the same session. The class 3 handler stamps a shared
 * global time, and the other handlers only log. updateRuntimeInfoWithoutIp copies names and the
 * last receive time from a message into a peer node, and split cuts a byte array on a multi-byte
 * delimiter.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.srv;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.IpMsgConsts;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_ANSENTRY;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_BR_ENTRY;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_RECVMSG;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgReceiveInfo;
import com.daltevo.ipchat.net.vo.PcNodeWithRuntimeInfo;
import com.daltevo.ipchat.vo.AppConfigData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no fields; each method gets its own logger and helper objects on every call.
 */
public class IpMsgReceiveSrv
{
	/**
	 * Handles command class 97 by logging begin and end at info level; nothing is decoded or
	 * written back.
	 */
	private void onReceived_RELEASEFILES(IpMsgData d,IoSession session,InetSocketAddress remoteIsa)
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);

		log.info("onReceived_RELEASEFILES begin");
		
		log.info("onReceived_RELEASEFILES end");

	}
	
	/**
	 * Like the other unsupported handlers here, it only logs an error and writes no reply, so the
	 * sender gets no answer to this command.
	 */
	private void onReceived_ANSPUBKEY(IpMsgData d,IoSession session,InetSocketAddress remoteIsa)
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.error("Unsupported: onReceived_ANSPUBKEY");
	}
	
	private void onReceived_GETPUBKEY(IpMsgData d,IoSession session,InetSocketAddress remoteIsa)
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.error("Unsupported: onReceived_GETPUBKEY");
	}
	
	private void onReceived_SENDABSENCEINFO(IpMsgData d,IoSession session,InetSocketAddress remoteIsa)
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.error("Unsupported: onReceived_SENDABSENCEINFO");
	}
	
	private void onReceived_GETABSENCEINFO(IpMsgData d,IoSession session,InetSocketAddress remoteIsa)
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.error("Unsupported: onReceived_GETABSENCEINFO");
	}
	
	private void onReceived_SENDINFO(IpMsgData d,IoSession session,InetSocketAddress remoteIsa)
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.error("Unsupported: onReceived_SENDINFO");
	}
	
	private void onReceived_GETINFO(IpMsgData d,IoSession session,InetSocketAddress remoteIsa)
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.error("Unsupported: onReceived_GETINFO");
	}
	
	private void onReceived_ANSREADMSG(IpMsgData d,IoSession session,InetSocketAddress remoteIsa)
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.error("Unsupported: onReceived_ANSREADMSG");
	}
	
	/**
	 * Only logs; the acknowledged message key is not recorded anywhere.
	 */
	private void onReceived_RECVMSG(IpMsgData inMsg,IoSession session,InetSocketAddress remoteIsa)
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.info("onReceived_RECVMSG begin");
	}

	private void onReceived_DELMSG(IpMsgData d,IoSession session,InetSocketAddress remoteIsa)
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.error("Unsupported: onReceived_DELMSG");
		
	}
	
	private void onReceived_GETLIST(IpMsgData d,IoSession session,InetSocketAddress remoteIsa)
	{
		
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.error("Unsupported: onReceived_GETLIST");
		
	}
	
	private void onReceived_ANSLIST(IpMsgData d,IoSession session,InetSocketAddress remoteIsa)
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.error("Unsupported: onReceived_ANSLIST");
		
		
	}
	
	private void onReceived_READMSG(IpMsgData d,IoSession session,InetSocketAddress remoteIsa)
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.error("Unsupported: onReceivedREADMSG");
	}

	
	
	/**
	 * Stores the current time in the shared global
	 * GlobalVars.gTimeRequestRepaintFriendListAtChatTab. The peer's names are not read here.
	 */
	private void onReceived_ANSENTRY(IpMsgData inMsg,IoSession session,InetSocketAddress remoteIsa)
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.info("onReceived_ANSENTRY begin, do nothing");
		GlobalVars.gTimeRequestRepaintFriendListAtChatTab=LocalDateTime.now();
	}

	
	/**
	 * Sends a reply only when option bit 0x100 is set and both 0x400 and 0x2000 are clear.
	 * Example: option 0x100 gives 0x100 & 0x2400 == 0, so a class 33 reply is written and the
	 * method returns. Option 0x500 gives 0x400, so no reply is written.
	 */
	public void onReceived_SENDMSG(IpMsgData inMsg,IoSession session,InetSocketAddress remoteIsa) throws UnsupportedEncodingException, IOException
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.info("onReceivedSENDMSG begin,d.getCmdOpt():"+inMsg.mHeader.getCmdOpt());
		
		long CmdOpt=inMsg.mHeader.getCmdOpt();
		
		// reply with RECVMSG (33) carrying the received message key
		if((CmdOpt & IpMsgConsts.IPMSG_SENDCHECKOPT)!=0 && (CmdOpt & (IpMsgConsts.IPMSG_BROADCASTOPT | IpMsgConsts.IPMSG_AUTORETOPT))==0)
		{
			String responseMsg=inMsg.mHeader.strMsgKey ;
			long lSentCmd=IpMsgConsts.IPMSG_RECVMSG;
			// createData receives the incoming message's isSocketProtocolUdp flag, so the reply is
			// built for the same kind of transport the request used.
			IpMsgData outMsg=new IpMsgSendSrv().createData(remoteIsa,lSentCmd,inMsg.isSocketProtocolUdp);
			IpMsgDataAdditional_RECVMSG addi=(IpMsgDataAdditional_RECVMSG)outMsg.mAdditional;
			addi.responseMsg=responseMsg;
			session.write(outMsg);
			return;
		}
		
		if( (   (CmdOpt & IpMsgConsts.IPMSG_BROADCASTOPT) ==0 )
			&& ((CmdOpt & IpMsgConsts.IPMSG_AUTORETOPT) ==0)
			&& ((CmdOpt & IpMsgConsts.IPMSG_SENDCHECKOPT)!=0))
		{	
			String responseMsg=inMsg.mHeader.strMsgKey ;
			long lSentCmd=IpMsgConsts.IPMSG_RECVMSG;
			IpMsgData outMsg=new IpMsgSendSrv().createData(remoteIsa,lSentCmd,inMsg.isSocketProtocolUdp);

			IpMsgDataAdditional_RECVMSG addi=(IpMsgDataAdditional_RECVMSG)outMsg.mAdditional;
			addi.responseMsg=responseMsg;
			session.write(outMsg);	
		}
		
		log.info("onReceivedSENDMSG begin");
	}
	
	//没有处理回复
	public void onReceived_NOOPERATION(IpMsgData inMsg,IoSession session,InetSocketAddress remoteIsa)
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.info("onReceivedNOOPERATION begin,d.getCmdOpt():"+inMsg.mHeader.getCmdOpt());

		//没有处理回复
		log.info("onReceivedNOOPERATION end");
	}
	
	/**
	 * Replies to an entry broadcast. The command value is class 3 ORed with the host status from
	 * IpMsgProtocolSrv.getHostStatus. Example: status 0 gives 3, and if the peer's options contain
	 * 0x1000000 the command becomes 0x800003.
	 */
	public void onReceived_BR_ENTRY(IpMsgData inMsg,IoSession session,InetSocketAddress remoteIsa) throws IOException
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.info("onReceivedBR_ENTRY begin,d.getCmdOpt():"+inMsg.mHeader.getCmdOpt());

		IpMsgProtocolSrv ims=new IpMsgProtocolSrv();
		
		// send  ANSENTRY message 自带上自己的用户姓名，给对方显示出来。
		long lCmdClass=IpMsgConsts.IPMSG_ANSENTRY;
		long lCmdOpt=ims.getHostStatus();
		long lCmd=lCmdClass | lCmdOpt;
		// peer option 0x1000000 is answered with option 0x800000
		if( (inMsg.mHeader.getCmdOpt() & IpMsgConsts.IPMSG_CAPUTF8OPT)!=0)
		{
			lCmd|=IpMsgConsts.IPMSG_UTF8OPT;
		}
		// The group name comes from the stored app configuration and the nickname from
		// GetNickNameEx. The same nickname goes both into the header's user-name field and into
		// the additional section.
		AppConfigData acd=GlobalVars.gLocalDataSrv.getAppConfigData();
		String nickName=ims.GetNickNameEx();
		String groupName=acd.groupName;

		IpMsgData outMsg=new IpMsgSendSrv().createData(remoteIsa,lCmd,inMsg.isSocketProtocolUdp);
		outMsg.mHeader.strUserNameInHeader=nickName;
		
		// This cast needs createData to have built an ANSENTRY additional section for a class 3
		// command; otherwise ClassCastException is thrown before anything is written.
		IpMsgDataAdditional_ANSENTRY addiOut=(IpMsgDataAdditional_ANSENTRY)outMsg.mAdditional;

		addiOut.strNickNameInAdditionalSection1=nickName;
		addiOut.strGroupNameInAdditionalSection1=groupName;
		session.write(outMsg);
		log.info("onReceivedBR_ENTRY end");
	}
	
	/**
	 * Only logs. The leaving peer is not removed from any list here.
	 */
	public void onReceived_BR_EXIT(IpMsgData inMsg,IoSession session,InetSocketAddress remoteIsa)
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.info("onReceivedBR_EXIT begin,d.getCmdOpt():"+inMsg.mHeader.getCmdOpt());

		log.info("onReceivedBR_EXIT end");
	}
	
	/**
	 * Only logs begin and end; no absence status from the message is stored.
	 */
	public void onReceived_BR_ABSENCE(IpMsgData inMsg,IoSession session,InetSocketAddress remoteIsa)
	{
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.info("onReceivedBR_ABSENCE begin,d.getCmdOpt():"+inMsg.mHeader.getCmdOpt());
		
		log.info("onReceivedBR_ABSENCE end");
	}
	
	
	
	//有更新lastReceivedTime
	//没有更新ip
	public void updateRuntimeInfoWithoutIp(IpMsgData m,PcNodeWithRuntimeInfo n) throws UnsupportedEncodingException
	{
		// Copies identity fields from message m into node n. A null or empty value never
		// overwrites a field, because StringUtils.isNotEmpty rejects both. Logon name and host
		// name prefer the header and fall back to additional section 2. The nickname comes only
		// from entry and answer-entry messages. For those two types, the group name comes only
		// from section 1.
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);
		log.debug("updateRuntimeInfoWithoutIp begin,"+m.remoteHostIpConnected);
		
		// The receive time is the message's own createTime, not the current clock.
		n.lastReceivedTime=m.createTime;
		
		IpMsgDataAdditional addi=m.mAdditional;
		// The additional section is decoded before any of its name fields are read below.
		m.decodeAdditionalForRecv();
		
		//update remoteUserNickName
		if(addi instanceof IpMsgDataAdditional_BR_ENTRY || addi instanceof IpMsgDataAdditional_ANSENTRY)
		{
			IpMsgDataAdditional_BR_ENTRY en=(IpMsgDataAdditional_BR_ENTRY)addi;
			String strNickName = en.strNickNameInAdditionalSection1;
			// Example: an answer-entry carrying nickname "Amy" sets remoteUserNickName, while an
			// empty nickname keeps the previous value.
			if(StringUtils.isNotEmpty(strNickName))
			{
				n.remoteUserNickName=strNickName;
			}
		}

		//Fetch UserName
		if(StringUtils.isNotEmpty(m.mHeader.strUserNameInHeader))
		{
			n.remoteUserLogonName=m.mHeader.strUserNameInHeader;
		}else
		if(StringUtils.isNotEmpty(addi.strUserNameInAdditionalSection2))
		{
			n.remoteUserLogonName=addi.strUserNameInAdditionalSection2;
		}
		
		//Fetch Group name
		if(addi instanceof IpMsgDataAdditional_BR_ENTRY || addi instanceof IpMsgDataAdditional_ANSENTRY)
		{
			IpMsgDataAdditional_BR_ENTRY en=(IpMsgDataAdditional_BR_ENTRY)addi;
			String userGroupName=en.strGroupNameInAdditionalSection1;
			if(StringUtils.isNotEmpty(userGroupName))
			{
				n.userGroupName=userGroupName;
			}
		}else
		if(StringUtils.isNotEmpty(addi.strGroupNameInAdditionalSection2))
		{
			n.userGroupName=addi.strGroupNameInAdditionalSection2;
		}
		
		
		//UpdateHostName
		if(StringUtils.isNotEmpty(m.mHeader.strHostNameInHeader))
		{
			n.hostname=m.mHeader.strHostNameInHeader;
		}else
		if(StringUtils.isNotEmpty(addi.strHostNameInAdditionalSection2))
		{
			n.hostname=addi.strHostNameInAdditionalSection2;
		}
		log.debug("updateRuntimeInfoWithoutIp end"
				+",ip:"+m.remoteHostIpConnected
				+",hostname:"+n.hostname
				+",userGroupName:"+n.userGroupName
				);
	}
	
	//输入：一个数组，一个多字节分隔符
	//输出：数组的分隔结果
	public List<byte[]> split(byte[] bAdditionalSection,byte[] arrToSearch)
	{
		// Splits bAdditionalSection at each match of arrToSearch, searching with
		// IpMsgProtocolSrv.arrayIndexOf from just past the previous match. Adjacent delimiters
		// give a zero-length piece. A trailing delimiter adds no final piece. Example with
		// delimiter {0}: {a,0,0,b} gives [a], [], [b], and {a,0} gives only [a].
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);

		List<byte[]>  arrList=new LinkedList<byte[]>();
		int iLastFindPosAfterArrToSearch=0;
		IpMsgProtocolSrv imp=new IpMsgProtocolSrv();
		for(;;)
		{
			int findIndex=imp.arrayIndexOf(arrToSearch,bAdditionalSection,iLastFindPosAfterArrToSearch);
			if( findIndex < 0)
			{
				byte[] arr=null;
				// A remainder of zero bytes arises when the data ends with the delimiter or holds
				// nothing after the last match; it is logged as a warning instead of being added.
				int size=bAdditionalSection.length-iLastFindPosAfterArrToSearch;
				if(size > 0)
				{
					arr=new byte[size];
					System.arraycopy(bAdditionalSection,iLastFindPosAfterArrToSearch,arr,0,arr.length);
					arrList.add(arr);
				}else{
					log.warn("should not goes here");
				}
				//Add the final part
				return arrList;
			}else{
				byte[] arr=new byte[findIndex-iLastFindPosAfterArrToSearch];
				System.arraycopy(bAdditionalSection,iLastFindPosAfterArrToSearch,arr,0,arr.length);
				arrList.add(arr);
				// The search resumes after the whole delimiter, so the next piece starts with the
				// byte that follows it.
				iLastFindPosAfterArrToSearch=findIndex+arrToSearch.length;
			}
		}
	}
	
	public void messageReceived(IoSession session,IpMsgData dRecv,boolean bAtSocketServer) throws Exception
	{
		// Runs for each decoded message on a session; bAtSocketServer is only logged. The
		// session's remote address must be an InetSocketAddress, or the cast below throws
		// ClassCastException before any handler runs.
		Logger log = LoggerFactory.getLogger(IpMsgReceiveSrv.class);

		IpMsgData d=dRecv;
		long iClass=d.mHeader.getCmdClass();
		long iCmdOpt=d.mHeader.getCmdOpt();
		log.info("messageReceived begin...message: iClass a:"+iClass+",d:"+d+",session:"+session);

		
		SocketAddress remoteAddress = session.getRemoteAddress();
		InetSocketAddress remoteIsa = (InetSocketAddress)remoteAddress;

		log.info("from:"+remoteIsa.getAddress().getHostAddress());
				
		String strInfo="d.strVersion:"+d.mHeader.strProtocolVersion
				+", d.strMsgKey:"+d.mHeader.strMsgKey
				
				+", d.strUserNameInHeader:"+d.mHeader.strUserNameInHeader
				+", d.strHostNameInHeader:"+d.mHeader.strHostNameInHeader

				+",iClass:"+iClass+",iCmdOpt:"+iCmdOpt 
				
				+" from:"+ (remoteIsa.getAddress().getHostAddress()) 
				+",bAtSocketServer:"+bAtSocketServer
				;
		log.info(strInfo);

		// The sender's IP text and port are stored on the message before dispatch, so code holding
		// only the message, such as updateRuntimeInfoWithoutIp, can read remoteHostIpConnected.
		dRecv.remoteHostIpConnected=remoteIsa.getAddress().getHostAddress();
		dRecv.remoteHostPort=remoteIsa.getPort();



		{
			
			log.info("decode additional part again, if pre-receive not finished data");
			
			// Decodes again from all bytes buffered in the receive info, so bytes that arrived
			// after the first decode are included. mReceiveInfo must be an IpMsgReceiveInfo, or
			// the cast throws.
			IpMsgReceiveInfo  imri=(IpMsgReceiveInfo)dRecv.mReceiveInfo;
			byte[] arr =imri.bosAdditionalSection.toByteArray();
			
			dRecv.mAdditional.decode(arr);
			
			log.info("decode additional part end");
			
		}

		{
			// Each branch tests for an exact class value. A class with no handler, for example 5,
			// only logs an error, and nothing is written back.
			if(iClass == IpMsgConsts.IPMSG_NOOPERATION)
			{//NOOPERATION 需要回复么？不用。				
				onReceived_NOOPERATION(d,session,remoteIsa);
			}else
			if(iClass == IpMsgConsts.IPMSG_BR_ENTRY)
			{//Broadcast entry	(MUST)
				onReceived_BR_ENTRY(d,session,remoteIsa);
			}else	
			if(iClass == IpMsgConsts.IPMSG_ANSENTRY)
			{//	response to BR_ENTRY	(MUST)
				onReceived_ANSENTRY(d,session,remoteIsa);
			}else
			if(iClass == IpMsgConsts.IPMSG_BR_EXIT)
			{//Broadcast exit	(MUST)
				onReceived_BR_EXIT(d,session,remoteIsa);
			}else
			if(iClass == IpMsgConsts.IPMSG_BR_ABSENCE)
			{//Change to absence 	(MUST)
				onReceived_BR_ABSENCE(d,session,remoteIsa);
			}else		
			if(iClass == IpMsgConsts.IPMSG_ANSLIST)
			{//ANSLIST
				onReceived_ANSLIST(d,session,remoteIsa);
			}else
			if(iClass == IpMsgConsts.IPMSG_GETLIST)
			{//GETLIST
				onReceived_GETLIST(d,session,remoteIsa);
			}else
			if(iClass == IpMsgConsts.IPMSG_SENDMSG)
			{//SENDMSG
				onReceived_SENDMSG(d,session,remoteIsa);			
			}else
			if(iClass == IpMsgConsts.IPMSG_READMSG)
			{//READMSG
				onReceived_READMSG(d,session,remoteIsa);
			}else
			if(iClass == IpMsgConsts.IPMSG_DELMSG)
			{//DELMSG
				onReceived_DELMSG(d,session,remoteIsa);
			}else
			if(iClass == IpMsgConsts.IPMSG_RECVMSG)
			{//RECVMSG
				onReceived_RECVMSG(d,session,remoteIsa);
			}
			else
			if(iClass == IpMsgConsts.IPMSG_ANSREADMSG)
			{//ANSREADMSG
				onReceived_ANSREADMSG(d,session,remoteIsa);
			}
			else
			if(iClass == IpMsgConsts.IPMSG_GETINFO)
			{//GETINFO
				onReceived_GETINFO(d,session,remoteIsa);
			}
			else
			if(iClass == IpMsgConsts.IPMSG_SENDINFO)
			{//SENDINFO
				onReceived_SENDINFO(d,session,remoteIsa);
			}
			else
			if(iClass == IpMsgConsts.IPMSG_GETABSENCEINFO)
			{//GETABSENCEINFO
				onReceived_GETABSENCEINFO(d,session,remoteIsa);
			}
			else
			if(iClass == IpMsgConsts.IPMSG_SENDABSENCEINFO)
			{//SENDABSENCEINFO
				onReceived_SENDABSENCEINFO(d,session,remoteIsa);
			}
			else
			if(iClass == IpMsgConsts.IPMSG_GETPUBKEY)
			{//GETPUBKEY
				onReceived_GETPUBKEY(d,session,remoteIsa);
			}
			else
			if(iClass == IpMsgConsts.IPMSG_ANSPUBKEY)
			{//ANSPUBKEY
				onReceived_ANSPUBKEY(d,session,remoteIsa);
			}
			else
			if(iClass == IpMsgConsts.IPMSG_RELEASEFILES)
			{//RELEASEFILES
				onReceived_RELEASEFILES(d,session,remoteIsa);
			}
			else
			{
				log.error("Unsupported command:"+iClass);
			}
		}
		
	}
}
