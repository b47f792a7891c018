/*
 * Defines the storage-neutral part of the local data layer: subclasses supply reading and writing
 * of friends, app config and chat history, while this class converts those objects to and from
 * flat string maps keyed by the constants below. Saving friends goes through saveFriendList, which
 * writes first and then refreshes the global friend list. Message data moves from protocol objects
 * into TtMessage via createTtMessage, which decodes received content. It then moves from TtMessage
 * into a string map via the TtMessage overload of fillMap. Each object-to-map fillMap copies the
 * object's extra dataMap first, so its fixed fields win over same-named extra keys.
 */
package com.daltevo.ipchat.srv;

import com.daltevo.ipchat.dbmodel.generated.TtMessage;
import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_SENDMSG;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgReceiveInfo;
import com.daltevo.ipchat.net.vo.PcNode;
import com.daltevo.ipchat.net.vo.PcNodeWithRuntimeInfo;
import com.daltevo.ipchat.vo.AppConfigData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class LocalDataSrv 
{        
    /**
     * Keys of the flat app-config map written by fillMap(AppConfigData, Map) and read back by
     * fillData.
     */
    public static final String APP_CONFIG_KEY_NICK_NAME = "nick_name";
    public static final String APP_CONFIG_KEY_GROUP_NAME = "group_name";
    public static final String APP_CONFIG_KEY_SOCKET_LISTEN_PORT = "socket_listen_port";
    
    /**
     * The socket and ui keys are not set by fillMap or fillData here; they reach the map only as
     * entries already held in AppConfigData.dataMap.
     */
    public static final String APP_CONFIG_KEY_SOCKET_CONNECTION_TIMEOUT_MS = "socket.connect_timeout_ms";
    public static final String APP_CONFIG_KEY_SOCKET_IDLE_MS_FOR_NON_FILE = "socket.idle_ms_for_non_file";
    public static final String APP_CONFIG_KEY_SOCKET_IDLE_MS_FOR_FILE = "socket.idle_ms_for_file";
    public static final String APP_CONFIG_KEY_SOCKET_TEXT_MSG_DEFAULT_ENCODING = "socket.text_msg.default_encoding";
    

    public static final String APP_CONFIG_KEY_UI_PC_FONT_NAME = "ui.pc.font_name";
    public static final String APP_CONFIG_KEY_UI_PC_FONT_SIZE = "ui.pc.font_size";
    public static final String APP_CONFIG_KEY_UI_LOCALE = "ui.locale";
    
    /**
     * Keys of each friend's map; FRIENDS_KEY_SOCKET_LISTEN_PORT holds the same string as the
     * config port key.
     */
    public static final String FRIENDS_KEY_UUID = "uuid";
    public static final String FRIENDS_KEY_IP = "ip";
    public static final String FRIENDS_KEY_MEMO = "memo";
    public static final String FRIENDS_KEY_SOCKET_LISTEN_PORT = "socket_listen_port";
    /**
     * The protocol keys are not written by fillMap here; createTtMessage reads the non-file one
     * from a friend's dataMap as the message protocol.
     */
    public static final String FRIENDS_KEY_SOCKET_PROTOCOL_NON_FILE = "socket_protocol.non_file";
    public static final String FRIENDS_KEY_SOCKET_PROTOCOL_FILE = "socket_protocol.file";
    
    /**
     * Keys of a chat-history map produced by fillMap(TtMessage, ...), one per TtMessage field plus
     * the friend's nick and group names.
     */
    public static final String CHAT_HIS_MSG_UUID = "msg_uuid";
    public static final String CHAT_HIS_MSG_DIRECTION = "direction";
    public static final String CHAT_HIS_FRIEND_UUID = "friend_uuid";
    public static final String CHAT_HIS_REMOTE_IP = "remote_ip";
    public static final String CHAT_HIS_TIME = "time";
    public static final String CHAT_HIS_USER_NICK_NAME = "user_nick_name";
    public static final String CHAT_HIS_USER_GROUP_NAME = "user_group_name";
    public static final String CHAT_HIS_MSG_TYPE = "msg_type";
    public static final String CHAT_HIS_MSG_CONTENT = "msg_content";
    public static final String CHAT_HIS_SOCKET_PROTOCOL = "socket_protocol";

    /**
     * Returns the friends as instances of the requested PcNode subclass.
     */
    public abstract PcNode[] getFriendList(Class<? extends PcNode> pcNodeClass) 
    		throws InstantiationException, IllegalAccessException, UnsupportedEncodingException, FileNotFoundException, IOException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException; 
    /**
     * The write must come before GlobalVars.reloadFriendList so the reload sees the newly saved
     * list; subclasses implement only the write step.
     */
    public void saveFriendList(List<PcNode> friendList) throws UnsupportedEncodingException, FileNotFoundException, IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
    {
        saveFriendListWithoutReload(friendList);
        GlobalVars.reloadFriendList();
    }
    protected abstract void saveFriendListWithoutReload(List<PcNode> friendList) throws UnsupportedEncodingException, FileNotFoundException, IOException;

    
    public abstract AppConfigData getAppConfigData();
    public abstract void saveAppConfigData(AppConfigData conf) throws UnsupportedEncodingException, FileNotFoundException, IOException;

    
    /**
     * Implementations return the stored messages from the time range whose nick name and content
     * contain the search strings, as page iPageIndex of pageSize messages.
     */
    public abstract List<TtMessage> getChatHisDataList(
    		final LocalDateTime from, final LocalDateTime to, final int iPageIndex, final int pageSize
    		, final String strSearchNickName, final String strSearchMsgContent
    		) throws UnsupportedEncodingException, FileNotFoundException, IOException;
    public abstract void saveChatHisDataList(List<IpMsgData> msgList, Map<String, TtMessage> ttMsgMap) 
    		throws UnsupportedEncodingException, FileNotFoundException, IOException;
    
    /**
     * Flattens config into m: dataMap entries go in first, then nick name, group name and port
     * overwrite any same keys, so the typed fields win. The port is stored as decimal text, e.g.
     * 2425 becomes "2425".
     */
    public void fillMap(AppConfigData conf, Map<String, String> m)
    {
        Map<String, String> extra = conf.dataMap;
        if (extra != null)
        {
            m.putAll(extra);
        }
        
        m.put(APP_CONFIG_KEY_NICK_NAME, conf.nickName);
        m.put(APP_CONFIG_KEY_GROUP_NAME, conf.groupName);
        m.put(APP_CONFIG_KEY_SOCKET_LISTEN_PORT, conf.iListenPort + "");
    }
    
    /**
     * Reverse of the config fillMap for the three fixed keys only; no other entry of m is copied
     * into c.
     */
    public void fillData(Map<String, String> m, AppConfigData c)
    {
        String nickName = m.get(APP_CONFIG_KEY_NICK_NAME);
        String groupName = m.get(APP_CONFIG_KEY_GROUP_NAME);
        String socketListenPort = m.get(APP_CONFIG_KEY_SOCKET_LISTEN_PORT);
        
        // Names are assigned even when their keys are absent, so a missing key sets the field to
        // null.
        c.nickName = nickName;
        c.groupName = groupName;
        
        // An empty or missing port keeps c's current iListenPort; non-numeric text makes parseInt
        // throw NumberFormatException.
        if (StringUtils.isNotEmpty(socketListenPort))
        {
            c.iListenPort = Integer.parseInt(socketListenPort);
        }
    }
    
    /**
     * Appends one fresh map per node to mList in array order, leaving entries already in the list
     * in place.
     */
    public void fillMap(PcNode[] pnArr, List<Map<String, String>> mList)
    {
        for (PcNode pn : pnArr)
        {
            Map<String, String> m = new HashMap<>();
            fillMap(pn, m);
            
            mList.add(m);
        }
    }
    /**
     * Same layering as the config overload: dataMap extras first, then uuid, ip, memo and port
     * overwrite them; the port int becomes text through string concatenation.
     */
    public void fillMap(PcNode pn, Map<String, String> m)
    {
        Map<String, String> extra = pn.dataMap;
        if (extra != null)
        {
            m.putAll(extra);
        }
        
        m.put(FRIENDS_KEY_UUID, pn.nodeUuid);
        m.put(FRIENDS_KEY_IP, pn.multiRemoteHostIps);
        m.put(FRIENDS_KEY_MEMO, pn.memo);
        m.put(FRIENDS_KEY_SOCKET_LISTEN_PORT, "" + pn.socketAddrPort);
    }
    
    
    
    /**
     * Builds a chat-history record from protocol data. The cast requires mAdditional to be
     * IpMsgDataAdditional_SENDMSG, otherwise ClassCastException is thrown; a null friend leaves
     * the friend uuid and names unset.
     */
    public TtMessage createTtMessage(IpMsgData ch, 
    		PcNodeWithRuntimeInfo friend) throws UnsupportedEncodingException 
    {        
    	TtMessage ms = new TtMessage();    
        
        IpMsgDataAdditional_SENDMSG additional = (IpMsgDataAdditional_SENDMSG) ch.mAdditional;

        ms.msgUuid = ch.msgUuid;
        ms.direction = new MessageSrv().toStringIsReceive(ch.isReceivedData());
        if (friend != null) {
	        ms.friendUuid = friend.nodeUuid;        
	        ms.userNickName = friend.remoteUserNickName;
	        ms.userGroupName = friend.userGroupName;
	    }
        
        // Remote IP precedence: the address the packet was connected from, then the friend's
        // recorded connected address; if both are missing remoteIp stays unset.
        if (StringUtils.isNotEmpty(ch.remoteHostIpConnected)) 
        {
	        ms.remoteIp = ch.remoteHostIpConnected;
        } 
        else if (friend != null)
        {
        	ms.remoteIp = friend.remoteIpConnected;
        }
        
        ms.msgTime = ch.createTime;
        
        ms.msgType = ch.msgType;


	        // Received data has its content decoded from the raw additional-section bytes into
	        // additional before strMsgContent is read below; for sent data strMsgContent is read
	        // as already held.
	        if (ch.isReceivedData() ) {        
	        	// 接收的消息：从附加段字节解码出消息内容
	        	IpMsgReceiveInfo imri = (IpMsgReceiveInfo)ch.mReceiveInfo;

	        	byte[] arr = imri.bosAdditionalSection.toByteArray();
	        	additional.decode(arr);          	
	        }       
        	ms.msgContent = additional.strMsgContent;
        
        // The protocol first follows the packet's UDP flag, but a friend that has a stored
        // non-file protocol string replaces it with that, whatever the packet used.
        ms.strSocketProtocol = new MessageSrv().toStringSocketProtocol(ch.isSocketProtocolUdp);
        if (friend != null && friend.dataMap != null && friend.dataMap.containsKey(LocalDataSrv.FRIENDS_KEY_SOCKET_PROTOCOL_NON_FILE)) {
	        ms.strSocketProtocol = friend.dataMap.get(LocalDataSrv.FRIENDS_KEY_SOCKET_PROTOCOL_NON_FILE);
	    }
        
        return ms;
    }
    /**
     * Flattens a TtMessage into chat-history keys; nick and group names come from friend rather
     * than from ttms, and are left out of m when friend is null.
     */
    public void fillMap(TtMessage ttms, 
    		PcNodeWithRuntimeInfo friend, 
    		Map<String, String> m) 
    {
        m.put(CHAT_HIS_MSG_UUID, ttms.msgUuid);
        m.put(CHAT_HIS_MSG_DIRECTION, ttms.direction);
        m.put(CHAT_HIS_FRIEND_UUID, ttms.friendUuid);
        m.put(CHAT_HIS_REMOTE_IP, ttms.remoteIp);
        
        // Time is written at second precision, so any fraction of a second in msgTime is dropped.
        DateTimeFormatter formatter =
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String strTime = formatter.format(ttms.msgTime);

        m.put(CHAT_HIS_TIME, strTime);
        
        if (friend != null)
        {
        	m.put(CHAT_HIS_USER_NICK_NAME, friend.remoteUserNickName); 
        	m.put(CHAT_HIS_USER_GROUP_NAME, friend.userGroupName);        
        }
        
        m.put(CHAT_HIS_MSG_TYPE, ttms.msgType);
        m.put(CHAT_HIS_MSG_CONTENT, ttms.msgContent);
        m.put(CHAT_HIS_SOCKET_PROTOCOL, ttms.strSocketProtocol);
        
    }

}
