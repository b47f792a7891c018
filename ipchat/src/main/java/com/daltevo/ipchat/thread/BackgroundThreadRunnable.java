/*
 * Runs the periodic background work behind BaseThread's loop, using queues and maps shared through
 * GlobalVars. Every call hands the outgoing messages that IpMsgSendSrv reports as due to the
 * ChatClient. At most about once every two seconds it also writes unsaved SENDMSG records (command
 * class 32) to disk. It then drops in-memory messages older than four hours and UDP client
 * sessions older than six minutes. Saving runs before cleanup in the same pass, so a message is
 * offered to disk before it can be evicted.
 */
package com.daltevo.ipchat.thread;

import com.daltevo.ipchat.dbmodel.generated.TtMessage;
import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.IpMsgConsts;
import com.daltevo.ipchat.net.protocol.ipmsg.client.ChatClient;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgSendSrv;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_SENDMSG;
import com.daltevo.ipchat.srv.LocalDataSrv;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundThreadRunnable extends BaseThread
{
	/**
	 * Client that sends each due message; it is supplied once, through the constructor.
	 */
	ChatClient mClientSrv;

	public BackgroundThreadRunnable(ChatClient clientSrv)
	{
		this.mClientSrv = clientSrv;
	}

	/**
	 * Time of the last save-and-cleanup pass. It starts at construction, so the first save waits
	 * about two seconds after the object is created.
	 */
	LocalDateTime dLastTimeSaveMsg = LocalDateTime.now();

	/**
	 * Sending runs on every call, while saving and cleanup wait until more than 2000 ms have
	 * passed. With BaseThread's 300 ms sleep, six calls cover only 1800 ms, so save and cleanup
	 * fall on roughly every seventh call.
	 */
	protected void runImpl() throws Exception
	{
		Logger log = LoggerFactory.getLogger(BackgroundThreadRunnable.class);
		log.debug("runImpl begin");

		doSendMsgIfNeed();

		LocalDateTime now = LocalDateTime.now();
		Duration du = Duration.between(dLastTimeSaveMsg, now);
		if (du.toMillis() > (2000))
		{
			doSaveMsg();
			doClearOldDataInMemory();
			// Updated only after both steps return. If doSaveMsg throws, the old time stays and
			// the next call tries again at once.
			dLastTimeSaveMsg = now;
		}
		log.debug("runImpl end");
	}

	// TODO:重试次数，应该由背景线程来控制
	private void doSendMsgIfNeed()
	{
		// The send queue is first copied into an array, so selection and sending work on a fixed
		// snapshot. Nothing is removed from the queue here: entries leave it only through the
		// age-based cleanup, and needSend decides on each pass whether to send one again.
		Logger log = LoggerFactory.getLogger(BackgroundThreadRunnable.class);
		log.debug("doSendMsgIfNeed begin,client send list:" + GlobalVars.gClientToBeSendDataList.size());
		IpMsgSendSrv imss = new IpMsgSendSrv();
		List<IpMsgData> needSendDataList = new LinkedList<>();

		IpMsgData[] arr = GlobalVars.gClientToBeSendDataList.toArray(new IpMsgData[0]);

		for (int i = 0; i < arr.length; i++)
		{
			IpMsgData d = arr[i];
			if (imss.needSend(d))
			{
				needSendDataList.add(d);
			}
		}

		if (needSendDataList.isEmpty())
		{
			return;
		}

		log.info("needSendDataList.size():" + needSendDataList.size());

		IpMsgData[] sendArr = new IpMsgData[needSendDataList.size()];
		needSendDataList.toArray(sendArr);

		for (int i = 0; i < sendArr.length; i++)
		{
			IpMsgData d = sendArr[i];
			log.info("clientSrv.send(d) begin, " + (i + 1) + "/" + sendArr.length + "," + d.mHeader.strMsgKey
					+ ",to:" + d.mSendInfo.remoteHostNameOrIpToSend + ",d.iSentCount:" + d.mSendInfo.iSentCount);

			try
			{
				// Stamped before calling send, so the attempt time is recorded even when send
				// throws.
				d.mSendInfo.dLastSendBeginTime = LocalDateTime.now();
				mClientSrv.send(d);
				log.info("end calling clientSrv.send(d),key:" + d.mHeader.strMsgKey);
			}
			catch (Exception e)
			{
				// A failure is logged and stored in the shared error info, then the loop moves on
				// to the next message instead of stopping the batch.
				log.error(e.getMessage(), e);
				GlobalVars.gBackgroundThreadErrorInfo.time = LocalDateTime.now();
				GlobalVars.gBackgroundThreadErrorInfo.info = e.getMessage();
			}
			finally
			{
				// In finally, so failed attempts count too, and each attempt adds exactly one.
				d.mSendInfo.iSentCount++;
			}

		}

		log.debug("doSendMsgIfNeed end");
	}

	// 获取需要保存的数据
	private void doSaveMsg() throws UnsupportedEncodingException, FileNotFoundException, IOException
	{
		// Candidates come from the values of the received-message map and from the send queue.
		// Disk is touched only when at least one candidate was found.
		Logger log = LoggerFactory.getLogger(BackgroundThreadRunnable.class);
		log.debug("doSaveMsg begin");

		ArrayList<IpMsgData> msgList = new ArrayList<IpMsgData>();

		Object[] arr = GlobalVars.gReceivedIpMsgNumToMsgMap.values().toArray();

		getUnsavedMsgList(arr, msgList);

		Object[] arr1 = GlobalVars.gClientToBeSendDataList.toArray();

		getUnsavedMsgList(arr1, msgList);

		if (!msgList.isEmpty())
		{
			saveToDisk(msgList);
		}

	}

	/**
	 * Appends only messages with no disk record yet. A received message must be at least 6000 ms
	 * old: one created 4 s ago is skipped now and picked up on a later pass. Outgoing messages are
	 * taken at once.
	 */
	private void getUnsavedMsgList(Object[] srcArr, ArrayList<IpMsgData> destList)
	{
		for (Object obj : srcArr)
		{
			IpMsgData d = (IpMsgData) obj;
			// only unsaved SENDMSG (command class 32) data
			if (d.dataSavedToDisk == null && d.mHeader.getCmdClass() == IpMsgConsts.IPMSG_SENDMSG)
			{
				if (d.isReceivedData())
				{
					LocalDateTime now = LocalDateTime.now();

					Duration du = Duration.between(d.createTime, now);
					if (du.toMillis() < (6 * 1000))
					{
						continue;
					}
				}
				destList.add(d);
			}
		}
	}

	private void doClearOldDataInMemory()
	{
		Logger log = LoggerFactory.getLogger(BackgroundThreadRunnable.class);
		// Works through the received map, the three data queues and the UDP session list, each by
		// the same age rule.
		log.debug("doClearOldDataInMemory begin,GlobalVars.gReceivedIpMsgNumToMsgMap.size():"
				+ GlobalVars.gReceivedIpMsgNumToMsgMap.size() + ",gServerReplyToRemoteDataList.size():"
				+ GlobalVars.gServerReplyToRemoteDataList.size() + ",gClientToBeSendDataList.size():"
				+ GlobalVars.gClientToBeSendDataList.size() + ",gClientReplyToRemoteDataList.size():"
				+ GlobalVars.gClientReplyToRemoteDataList.size() + ",gIoSessionListOfUdpClientConnector.size():"
				+ GlobalVars.gIoSessionListOfUdpClientConnector.size());

		Set<Map.Entry<String, IpMsgData>> st = GlobalVars.gReceivedIpMsgNumToMsgMap.entrySet();
		// Keys are collected first and removed after the loop, so the entry set is not changed
		// while it is being iterated.
		List<String> msgNumListNeedRemove = new LinkedList<>();
		for (Map.Entry<String, IpMsgData> entry : st)
		{
			String key = entry.getKey();
			IpMsgData imd = entry.getValue();

			if (needRemove(imd))
			{
				msgNumListNeedRemove.add(key);
			}
		}

		for (String msgNum : msgNumListNeedRemove)
		{
			GlobalVars.gReceivedIpMsgNumToMsgMap.remove(msgNum);
		}

		doClearOldDataInMemory(GlobalVars.gServerReplyToRemoteDataList);
		doClearOldDataInMemory(GlobalVars.gClientToBeSendDataList);
		doClearOldDataInMemory(GlobalVars.gClientReplyToRemoteDataList);

		// iosession
		Object[] arr = GlobalVars.gIoSessionListOfUdpClientConnector.toArray();
		// Sessions are likewise gathered from an array copy and removed afterwards.
		List<IoSession> sListNeedRemove = new LinkedList<>();
		for (Object obj : arr)
		{
			IoSession s = (IoSession) obj;
			if (needRemove(s))
			{
				sListNeedRemove.add(s);
			}
		}
		for (IoSession s : sListNeedRemove)
		{
			GlobalVars.gIoSessionListOfUdpClientConnector.remove(s);
		}

	}

	private boolean needRemove(IoSession s)
	{
		// getCreationTime is in epoch milliseconds. 360000 ms is 6 minutes, so a session created 6
		// min 1 s ago is removed.
		long creationTime = s.getCreationTime();
		long now = System.currentTimeMillis();
		long diff = now - creationTime;
		if (diff > 360000)
		{
			return true;
		}
		return false;
	}

	private void doClearOldDataInMemory(Queue<IpMsgData> queue)
	{
		// Iterates a copy while removing from the live queue. remove(obj) drops the first element
		// equal to obj.
		Object[] arr = queue.toArray();
		for (Object obj : arr)
		{
			IpMsgData imd = (IpMsgData) obj;
			if (needRemove(imd))
			{
				queue.remove(obj);
			}
		}

	}

	private boolean needRemove(IpMsgData imd)
	{
		// toMinutes truncates, so the age must reach 241 whole minutes. A message aged 240 min 59
		// s reads as 240 and is kept.
		Duration du = Duration.between(imd.createTime, LocalDateTime.now());
		if (du.toMinutes() > (4 * 60))
		{
			return true;
		}
		return false;
	}

	private void saveToDisk(ArrayList<IpMsgData> msgList)
			throws UnsupportedEncodingException, FileNotFoundException, IOException
	{
		// Every item is cast to the SENDMSG payload, which holds because getUnsavedMsgList takes
		// only command class 32. Empty contents are logged as a warning but still saved.
		Logger log = LoggerFactory.getLogger(BackgroundThreadRunnable.class);
		log.info("saveToDisk begin");

		Map<String, TtMessage> msgUuidToTtMap;

		log.info("try to save chat-his to disk");
		LocalDataSrv lds = GlobalVars.gLocalDataSrv;

		for (IpMsgData d : msgList)
		{
			IpMsgDataAdditional_SENDMSG sm = (IpMsgDataAdditional_SENDMSG) d.mAdditional;
			String strMsgContent = sm.strMsgContent;

			log.info("to saved:" + strMsgContent);
			if (StringUtils.isEmpty(strMsgContent))
			{
				log.warn("empty msg");
			}
		}

		msgUuidToTtMap = new HashMap<String, TtMessage>();
		// saveChatHisDataList fills the map, keyed by message UUID, with the stored record for
		// each message.
		lds.saveChatHisDataList(msgList, msgUuidToTtMap);

		log.info("mark data as saved");

		log.info("attach dataSavedToDisk");
		for (IpMsgData msg : msgList)
		{
			// A message missing from the map gets null. It therefore stays unsaved and is chosen
			// again on the next save pass.
			TtMessage ttms = msgUuidToTtMap.get(msg.msgUuid);
			msg.dataSavedToDisk = ttms;
		}

		log.info("saveToDisk end");
	}
}
