/*
 * Keeps process-wide static state shared between network and UI code: a map that drops duplicate
 * received messages, three blocking queues of outgoing data, a set of UDP sessions, four status
 * holders, service references, repaint timestamps and the friend list. init must run before
 * reloadFriendList, because reloading reads gLocalDataSrv and the stranger label needs gLocaleSrv.
 * reloadFriendList rebuilds the friend array from storage but reuses existing node objects, so
 * runtime data attached to a friend outlives each reload. gStopRunningFlag is the one volatile
 * field, used as a stop signal read across threads.
 */
package com.daltevo.ipchat.env;

import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.RuntimeStatus;
import com.daltevo.ipchat.net.vo.PcNode;
import com.daltevo.ipchat.net.vo.PcNodeWithRuntimeInfo;
import com.daltevo.ipchat.srv.LocalDataSrv;
import com.daltevo.ipchat.srv.LocaleSrv;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.util.ConcurrentHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalVars {

  /**
   * Keys have the form "<remoteIp>*<msgKey>"; entries are added only by addReceivedMsg, which
   * keeps the first message for each key.
   */
  public final static Map<String /* remoteHostIpConnected*msgKey */, IpMsgData> gReceivedIpMsgNumToMsgMap = new ConcurrentHashMap<>();

  public final static Queue<IpMsgData> gServerReplyToRemoteDataList = new LinkedBlockingQueue<>();

  public final static Queue<IpMsgData> gClientToBeSendDataList = new LinkedBlockingQueue<>();

  public final static Queue<IpMsgData> gClientReplyToRemoteDataList = new LinkedBlockingQueue<>();

  /**
   * MINA's concurrent set, so sessions can be added and removed from several threads without extra
   * locking.
   */
  public final static Set<IoSession> gIoSessionListOfUdpClientConnector = new ConcurrentHashSet<>();

  public final static RuntimeStatus gUiErrorInfo = new RuntimeStatus();
  public final static RuntimeStatus gUiNormalInfo = new RuntimeStatus();
  public final static RuntimeStatus gBackgroundThreadErrorInfo = new RuntimeStatus();
  public final static RuntimeStatus gBackgroundThreadNormalInfo = new RuntimeStatus();

  public static LocalDataSrv gLocalDataSrv;
  public static LocaleSrv gLocaleSrv;

  public static LocalDateTime gTimeRequestRepaintFriendListAtChatTab = null;
  public static LocalDateTime gTimePaintFriendListAtChatTab = null;
  public static LocalDateTime gTimeRequestRepaintChatHisAtChatTab = null;
  public static LocalDateTime gTimePaintChatHisAtChatTab = null;

  /**
   * Null until the first reloadFriendList call; the stranger entry lives in gStranger and is never
   * placed in this array.
   */
  public static PcNodeWithRuntimeInfo[] gFriendListNotIncludeStranger;
  public static PcNodeWithRuntimeInfo gStranger;

  /**
   * Volatile so that a stop request written by one thread is seen by loops polling it in other
   * threads.
   */
  public static volatile boolean gStopRunningFlag = false;

  /**
   * Order matters: the data service is stored first, then the locale service is created, because
   * the stranger label and the friend reload each depend on one of them.
   */
  public static void init(LocalDataSrv localDataSrv)
      throws InstantiationException, IllegalAccessException, UnsupportedEncodingException, FileNotFoundException, IOException,
      IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
    gLocalDataSrv = localDataSrv;
    gLocaleSrv = new LocaleSrv();

    PcNodeWithRuntimeInfo stranger = new PcNodeWithRuntimeInfo();
    // The localized label is wrapped in angle brackets, so a label "Stranger" becomes
    // "<Stranger>".
    stranger.memo = "<" + gLocaleSrv.getLangStr("ui.pc.panel.chat.friend_table.stranger") + ">";
    gStranger = stranger;

    reloadFriendList();
  }

  /**
   * Can be called again after friends change in storage; a friend whose nodeUuid already exists
   * keeps its old object, and new friends use the freshly loaded one.
   */
  public static void reloadFriendList()
      throws InstantiationException, IllegalAccessException, UnsupportedEncodingException, FileNotFoundException,
      IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, IOException {
    Logger log = LoggerFactory.getLogger(GlobalVars.class);
    log.info("initFriendList begin...");

    PcNode[] friendList = gLocalDataSrv.getFriendList(PcNodeWithRuntimeInfo.class);

    // Index of the current instances by nodeUuid; it stays empty on the first call, so every
    // loaded node is taken as new.
    Map<String /* nodeUuid */, PcNodeWithRuntimeInfo> oldDataMap = new HashMap<>();
    if (gFriendListNotIncludeStranger != null) {
      for (PcNodeWithRuntimeInfo pn : gFriendListNotIncludeStranger) {
        oldDataMap.put(pn.nodeUuid, pn);
      }
    }

    // Sized to the loaded list, and each loop pass writes exactly one slot, so no entry stays
    // null.
    PcNodeWithRuntimeInfo[] arr = new PcNodeWithRuntimeInfo[friendList.length];

    int i = 0;
    for (PcNode node : friendList) {
      // The cast holds because getFriendList was asked to build PcNodeWithRuntimeInfo instances.
      PcNodeWithRuntimeInfo runtimeNode = (PcNodeWithRuntimeInfo) node;
      if (oldDataMap.containsKey(runtimeNode.nodeUuid) == false) {
        arr[i++] = runtimeNode;
      } else {
        // keep the existing instance so its runtime info survives the reload
        PcNodeWithRuntimeInfo old = oldDataMap.get(runtimeNode.nodeUuid);
        // Stored fields flow from the fresh record into the old object, so edits made in storage
        // appear while runtime state is kept.
        runtimeNode.copyNonRuntimeInfoTo(old);
        arr[i++] = old;
      }
    }

    // Replaced in one assignment after the array is complete; friends no longer in storage are
    // dropped along with their runtime data.
    GlobalVars.gFriendListNotIncludeStranger = arr;

  }

  /**
   * Synchronized so the containsKey check and the put act as one step; a second message with the
   * same IP and key, such as a resend, is ignored.
   */
  public static synchronized void addReceivedMsg(IpMsgData msg) {
    String key = msg.remoteHostIpConnected + "*" + msg.mHeader.strMsgKey;
    if (gReceivedIpMsgNumToMsgMap.containsKey(key)) {
      return;
    }
    gReceivedIpMsgNumToMsgMap.put(key, msg);
  }

}
