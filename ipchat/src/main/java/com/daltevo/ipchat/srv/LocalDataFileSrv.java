/*
 * LocalDataSrv that keeps the app config, the friend list and the chat history as JSON files in
 * one data directory, using JsonDataFileSrv for every read and write. The constructor loads
 * app.json once into mConfig. getAppConfigData returns that cached object, while saveAppConfigData
 * only writes the file. The friend list is rewritten whole on each save. Chat history is appended
 * to a file named by the current month; reading scans all monthly files, filters the messages and
 * sorts them newest first. createWritableDir chooses the data directory, falling back to a folder
 * under the user's home.
 */
package com.daltevo.ipchat.srv;

import com.daltevo.ipchat.dbmodel.generated.TtMessage;
import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.IpMsgConsts;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgProtocolSrv;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.net.vo.PcNode;
import com.daltevo.ipchat.net.vo.PcNodeWithRuntimeInfo;
import com.daltevo.ipchat.vo.AppConfigData;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalDataFileSrv extends LocalDataSrv {
	private static final String APP_CONFIG_FILE_NAME = "app.json";
	private static final String FRIENDS_FILE_NAME = "friends.json";
	/**
	 * Monthly history files are named prefix + "-" + yyyyMM + ".json" by getChatHisFileName.
	 */
	private static final String CHAT_HIS_FILE_NAME_PREFIX = "chat_history";
	
	/**
	 * Set once in the constructor; every file path in this class is resolved against it.
	 */
	File mDataDir = null;
	AppConfigData mConfig = null;
	
	public LocalDataFileSrv(File dataDir) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		super();
		mDataDir = dataDir;
		
		// Must run after mDataDir is assigned, because readAppConfig resolves app.json against it.
		readAppConfig();
	}
	
	@Override
	public PcNode[] getFriendList(Class<? extends PcNode> cPcNode) throws InstantiationException, IllegalAccessException, UnsupportedEncodingException, FileNotFoundException, IOException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		Logger log = LoggerFactory.getLogger(LocalDataFileSrv.class);
		log.info("getFriendList begin...");
		List<PcNode> list = new LinkedList<PcNode>();
		
		JsonDataFileSrv jdfs = new JsonDataFileSrv();
		List<Map<String, String>> mList = jdfs.parseAsArr(mDataDir, FRIENDS_FILE_NAME);
		
		for (Map<String, String> dataMap : mList) {
			// The given class needs an accessible no-argument constructor; any reflection failure
			// propagates to the caller.
			PcNode node = cPcNode.getDeclaredConstructor().newInstance();
			
			String uuid = dataMap.get(FRIENDS_KEY_UUID);
			String ip = dataMap.get(FRIENDS_KEY_IP);
			String memo = dataMap.get(FRIENDS_KEY_MEMO);
			String strPort = dataMap.get(FRIENDS_KEY_SOCKET_LISTEN_PORT);
			// Every friend entry needs a numeric socket_listen_port: a missing key passes null and
			// throws NumberFormatException, which aborts the whole load.
			int iPort = Integer.parseInt(strPort);
			
			node.nodeUuid = uuid;
			node.multiRemoteHostIps = ip;
			node.socketAddrPort = iPort;
			node.memo = memo;
			// The raw map is kept so keys not copied into fields stay available.
			node.dataMap = dataMap;
			
			list.add(node);
		}
		
		PcNode[] arr = new PcNode[list.size()];
		list.toArray(arr);
		
		log.info("getFriendList end:mFriendList.size()=" + list.size());
		
		return arr;
	}

	@Override
	protected void saveFriendListWithoutReload(List<PcNode> friendList) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		Logger log = LoggerFactory.getLogger(LocalDataFileSrv.class);
		log.info("saveFriendList begin...");
		
		JsonDataFileSrv jdfs = new JsonDataFileSrv();
		List<Map<String, String>> mList = new LinkedList<Map<String, String>>();
		for (PcNode pn : friendList) {
			Map<String, String> dataMap = new HashMap<String, String>();
			fillMap(pn, dataMap);
			
			mList.add(dataMap);
		}
		
		// With append false, writeArr adds no leading comma and friends.json holds exactly this
		// list afterwards.
		boolean append = false;
		jdfs.writeArr(mDataDir, FRIENDS_FILE_NAME, mList, append);
		log.info("saveFriendList end");
	}
	
	@Override
	public AppConfigData getAppConfigData() {
		return mConfig;
	}
	
	private void readAppConfig() throws UnsupportedEncodingException, FileNotFoundException, IOException {
		Logger log = LoggerFactory.getLogger(LocalDataFileSrv.class);
		log.info("getAppConfigData begin...");
		AppConfigData c = new AppConfigData();
		// These defaults are set before fillData runs. A missing app.json parses to an empty map.
		c.sendMsgCharsetName = "utf-8";
		c.iListenPort = IpMsgConsts.IPMSG_DEFAULT_PORT;
		
		JsonDataFileSrv jdfs = new JsonDataFileSrv();
		Map<String, String> dataMap = jdfs.parse(mDataDir, APP_CONFIG_FILE_NAME);
		fillData(dataMap, c);
		
		c.dataMap = dataMap;
		
		mConfig = c;
	}
	
	@Override
	public void saveAppConfigData(AppConfigData conf) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		Logger log = LoggerFactory.getLogger(LocalDataFileSrv.class);
		log.info("saveAppConfigData begin...");
		Map<String, String> dataMap = new HashMap<String, String>();
		fillMap(conf, dataMap);
		
		boolean append = false;
		JsonDataFileSrv jdfs = new JsonDataFileSrv();
		// mConfig is not replaced here, so getAppConfigData keeps returning the object loaded at
		// construction.
		jdfs.write(mDataDir, APP_CONFIG_FILE_NAME, dataMap, append);
		log.info("saveAppConfigData end");
	}
	
	@Override
	public List<TtMessage> getChatHisDataList(LocalDateTime from, LocalDateTime to, 
			int iPageIndex, int pageSize, String strSearchNickName, String strSearchMsgContent) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		LocalDateTime now = LocalDateTime.now();
		// The sample name is used only for its length. For a four-digit year every monthly name
		// has 24 characters (12 prefix + 1 dash + 6 digits + 5 for ".json"), so files with other
		// suffixes after the prefix are skipped.
		final String sampleFileName = getChatHisFileName(now);
		File[] fArr = mDataDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				String fileName = f.getName();
				if (!fileName.startsWith(CHAT_HIS_FILE_NAME_PREFIX)) {
					return false;
				}

				if (fileName.length() != sampleFileName.length()) {
					return false;
				}

				if (!fileName.endsWith(".json")) {
					return false;
				}

				return true;
			}
		});

		List<TtMessage> allList = new LinkedList<TtMessage>();
		for (File f : fArr) {
			List<TtMessage> smallList = getChatHisDataList(f);
			for (TtMessage d : smallList) {
				// Both bounds are inclusive, so a message stamped exactly at from or to is kept.
				// from and to must not be null.
				if (d.msgTime.isBefore(from) || d.msgTime.isAfter(to)) {
					continue;
				}

				// A null or empty search string disables that filter. When one is given, a message
				// with a null field never matches and is dropped.
				if (StringUtils.isNotEmpty(strSearchNickName)
						&& !StringUtils.contains(d.userNickName, strSearchNickName)) {
					continue;
				}

				if (StringUtils.isNotEmpty(strSearchMsgContent)
						&& !StringUtils.contains(d.msgContent, strSearchMsgContent)) {
					continue;
				}

				allList.add(d);
			}
		}

		// sort desc
		allList.sort(new Comparator<TtMessage>() {
			@Override
			public int compare(TtMessage ch1, TtMessage ch2) {
				int diff = (ch1.msgTime).compareTo(ch2.msgTime);
				return 0 - diff;
			}
		});

		// iPageIndex counts from 0.
		int iFrom = Math.min(iPageIndex * pageSize, allList.size());
		return allList.subList(iFrom, Math.min(iFrom + pageSize, allList.size()));
	}
	
	/**
	 * Turns one history file into messages; a missing file gives an empty list through parseAsArr.
	 */
	private List<TtMessage> getChatHisDataList(File oneMsgFile) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		Logger log = LoggerFactory.getLogger(LocalDataFileSrv.class);
		log.info("getChatHisDataList begin...");
		List<TtMessage> list = new LinkedList<TtMessage>();
		
		JsonDataFileSrv jdfs = new JsonDataFileSrv();
		List<Map<String, String>> mList = jdfs.parseAsArr(oneMsgFile);
		
		for (Map<String, String> dataMap : mList) {
			String msgUuid = dataMap.get(CHAT_HIS_MSG_UUID);
			String direction = dataMap.get(CHAT_HIS_MSG_DIRECTION);
			String  friendUuid = dataMap.get(CHAT_HIS_FRIEND_UUID);
			String remoteIp = dataMap.get(CHAT_HIS_REMOTE_IP);
			String strTime = dataMap.get(CHAT_HIS_TIME);
			String userNickName = dataMap.get(CHAT_HIS_USER_NICK_NAME);
			String userGroupName = dataMap.get(CHAT_HIS_USER_GROUP_NAME);
			String msgType = dataMap.get(CHAT_HIS_MSG_TYPE);
			String msgContent = dataMap.get(CHAT_HIS_MSG_CONTENT);
			
			TtMessage chatHisData = new TtMessage();
			chatHisData.msgUuid = msgUuid;
			chatHisData.friendUuid = friendUuid;
			chatHisData.remoteIp = remoteIp;
			chatHisData.direction = direction;
			chatHisData.userNickName = userNickName;
			chatHisData.userGroupName = userGroupName;
			
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			log.info("msgUuid:" + msgUuid + ",strTime:" + strTime);
			// time must use the layout "yyyy-MM-dd HH:mm:ss". Any other text throws, and the
			// exception ends the whole history read.
			LocalDateTime parsedDate = LocalDateTime.parse(strTime, formatter);
			
			chatHisData.msgTime = parsedDate;
			chatHisData.msgType = msgType;
			chatHisData.msgContent = msgContent;
			// Older entries without socket_protocol leave this field null.
			chatHisData.strSocketProtocol = dataMap.get(CHAT_HIS_SOCKET_PROTOCOL);
			
			list.add(chatHisData);
		}
		
		return list;
	}

	@Override
	public void saveChatHisDataList(List<IpMsgData> chatHisList, Map<String, TtMessage> msgUuidToTtMap) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		Logger log = LoggerFactory.getLogger(LocalDataFileSrv.class);
		log.info("saveChatHisDataList begin...");
		
		PcNodeWithRuntimeInfo[] friendArr = GlobalVars.gFriendListNotIncludeStranger;
		IpMsgProtocolSrv imps = new IpMsgProtocolSrv();
		JsonDataFileSrv jdfs = new JsonDataFileSrv();
		List<Map<String, String>> mList = new LinkedList<Map<String, String>>();
		
		for (IpMsgData ch : chatHisList) {
			PcNodeWithRuntimeInfo friend = imps.findMatchFriend(ch);
			TtMessage ttms = createTtMessage(ch, friend);

			// Fills the caller's map with message uuid to saved record; a repeated uuid keeps only
			// the last record.
			msgUuidToTtMap.put(ch.msgUuid, ttms);
			
			Map<String, String> dataMap = new HashMap<String, String>();
			fillMap(ttms, friend, dataMap);
			
			mList.add(dataMap);
		}
		
		// History is always appended to the file of the month in which the save happens, not the
		// month of each message.
		boolean append = true;
		LocalDateTime now = LocalDateTime.now();
		String fileName = getChatHisFileName(now);
		
		log.info("call jdfs.writeArr(...)");
		jdfs.writeArr(mDataDir, fileName, mList, append);
		
		log.info("saveChatHisDataList end");
	}
	
	/**
	 * For example, any moment in a given month maps to "chat_history-" followed by its four-digit
	 * year, two-digit month and ".json".
	 */
	public String getChatHisFileName(LocalDateTime d) {
		DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyyMM");
		String fileName = CHAT_HIS_FILE_NAME_PREFIX + "-" + df.format(d) + ".json";
		return fileName;
	}
	
	/**
	 * Uses relativeDir as given when it is an existing, readable and writable directory. Otherwise
	 * it switches to user.home/ipchat/relativeDir and creates that path if it is missing.
	 */
	public static File createWritableDir(String relativeDir) {
		File curDataDir = new File(relativeDir);
		if (!curDataDir.exists() || !curDataDir.isDirectory() 
				|| !curDataDir.canRead() || !curDataDir.canWrite()) {
			String userHome = System.getProperty("user.home");
			curDataDir = new File(userHome + File.separator + "ipchat" + File.separator + relativeDir);
			if (!curDataDir.exists()) {
				curDataDir.mkdirs();
			}
		}
		
		return curDataDir;
	}
}
