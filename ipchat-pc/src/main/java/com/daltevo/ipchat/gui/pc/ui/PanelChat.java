/*
 * Shows the chat tab: a friend table on the left and a PanelChatRight pane on the right, in a
 * split pane. The table model reads rows straight from GlobalVars, with row 0 for the shared
 * stranger node and row i for gFriendListNotIncludeStranger[i-1]. Picking a row stores the
 * friend's uuid and stamps repaint-request times. A periodic timer compares those times with the
 * last paint times and rebuilds per-friend counts and the chat history only when a request is
 * newer. Sending puts a built message on the global outgoing list rather than sending it here.
 */
package com.daltevo.ipchat.gui.pc.ui;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.IpMsgConsts;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgProtocolSrv;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgReceiveSrv;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgSendSrv;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_SENDMSG;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgSendInfo;
import com.daltevo.ipchat.net.vo.PcNode;
import com.daltevo.ipchat.net.vo.PcNodeWithRuntimeInfo;
import com.daltevo.ipchat.srv.LocalDataSrv;
import com.daltevo.ipchat.srv.LocaleSrv;
import com.daltevo.ipchat.srv.MessageSrv;

import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelChat extends JPanel {
	private JTable tableFriendList;
	private JScrollPane scrollPaneFriendList;
	JSplitPane splitPaneBig;
	PanelChatRight mPanelChatRight;
	/**
	 * The selected friend is stored by uuid, not by row index, so the selection still resolves
	 * after the friend array is replaced or reordered; null or empty means nothing is selected.
	 */
	volatile String mManualSelectFriendUuid = null;

	public PanelChat() {
		super();

		// Zero rows with one column makes the split pane fill the whole panel.
		this.setLayout(new GridLayout(0, 1, 0, 0));

		

		splitPaneBig = new JSplitPane();
		this.add(splitPaneBig);

		tableFriendList = new JTable();
		tableFriendList.setShowGrid(false);
		this.initTableFriend();
		// With auto-resize off, the preferred widths set in initTableFriend are kept and a
		// horizontal scrollbar appears instead of squeezing columns.
		tableFriendList.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);  
		
		tableFriendList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				onValueChangedOfTableFriendList(e);
			}
		});
		
		scrollPaneFriendList = new JScrollPane(tableFriendList);
		splitPaneBig.setLeftComponent(scrollPaneFriendList);

		mPanelChatRight = new PanelChatRight(this);
		splitPaneBig.setRightComponent(mPanelChatRight);

		splitPaneBig.addComponentListener(new ComponentAdapter() {
			public void componentResized(java.awt.event.ComponentEvent evt) {

				// The double overload is a proportion, so the friend list is reset to 35% of the
				// width on every resize.
				splitPaneBig.setDividerLocation(0.35);
			};
		});

	}

	/**
	 * Converts the selected row to a uuid, then stamps both repaint-request times so the next
	 * timer tick redraws the list and the chat history. The send button's enabled state follows
	 * whether a uuid was found.
	 */
	protected void onValueChangedOfTableFriendList(ListSelectionEvent e) {
		Logger log = LoggerFactory.getLogger(PanelChat.class);
		log.info("onValueChangedOfTableFriendList begin:");
		int firstIndex = e.getFirstIndex();
		
		int row = tableFriendList.getSelectedRow();
		// A full model refresh clears the JTable selection and fires this listener with no row;
		// returning here keeps the old uuid, so restoreSelectedRowForTableFriend can re-select it.
		if(row<0) {
			return;
		}
		log.info("select row:" + row + ",row0:" + firstIndex);
		
		if (row == 0) {
			mManualSelectFriendUuid = GlobalVars.gStranger.nodeUuid;
		} else if (row > 0) {
			// Row 0 is the stranger, so the friend index is shifted by one: row 3 maps to
			// gFriendListNotIncludeStranger[2].
			mManualSelectFriendUuid = GlobalVars.gFriendListNotIncludeStranger[row - 1].nodeUuid;
		} else {
			mManualSelectFriendUuid = null;
		}
		log.info("mManualSelectFriendUuid:" + mManualSelectFriendUuid);
		GlobalVars.gTimeRequestRepaintChatHisAtChatTab = LocalDateTime.now();
		GlobalVars.gTimeRequestRepaintFriendListAtChatTab = LocalDateTime.now();
		if(StringUtils.isEmpty(mManualSelectFriendUuid)) {
			mPanelChatRight.btnSend.setEnabled(false);
		} else {
			mPanelChatRight.btnSend.setEnabled(true);
		}
		
		
		log.info("onValueChangedOfTableFriendList end:");
		
	}

	JTable getFriendList(){
		return tableFriendList;
	}
	
	JTextComponent getTextMsgInput(	) {
		return mPanelChatRight.textMsgInput;
	}
	
	/**
	 * Checks the selection and the input text, builds a message addressed to one of the friend's
	 * IPs, and adds it to gClientToBeSendDataList. Failures are reported through gUiErrorInfo, not
	 * thrown.
	 */
	public void onSendMsg() {
		Logger log = LoggerFactory.getLogger(PanelChat.class);
		log.info("onSendMsg begin:");
		
		try {
			IpMsgSendSrv srv = new IpMsgSendSrv();
			
			PcNodeWithRuntimeInfo friend = this.getSelectedFriend();
			if(friend==null) {
				// Validation errors go into the global UI error slot with a timestamp instead of a
				// dialog, and the typed text is kept.
				GlobalVars.gUiErrorInfo.time = LocalDateTime.now();
				GlobalVars.gUiErrorInfo.info =  "not select a friend";
				return;
			}
			
			JTextComponent txtMsgInput = this.getTextMsgInput();
			
			String msgContent = txtMsgInput.getText();
			if(StringUtils.isEmpty(msgContent)) {
				GlobalVars.gUiErrorInfo.time = LocalDateTime.now();
				GlobalVars.gUiErrorInfo.info = "cannot send a empty messsge";
				return;
			}
			
			String socketAddrIp = friend.pickOneRemoteHostIp();
			long lSentCmd = IpMsgConsts.IPMSG_SENDMSG | IpMsgConsts.IPMSG_SENDCHECKOPT | IpMsgConsts.IPMSG_UTF8OPT;
			String strSocketProtocol = friend.dataMap.get(LocalDataSrv.FRIENDS_KEY_SOCKET_PROTOCOL_NON_FILE);
			// The UDP or TCP choice comes from the friend's per-node "socket_protocol.non_file"
			// entry in dataMap, read through MessageSrv.
			boolean isSocketProtocolUdp = new MessageSrv().isUdpProtocol(strSocketProtocol);
			
			IpMsgData msg = srv.createData(socketAddrIp,friend.socketAddrPort, lSentCmd,isSocketProtocolUdp);
			
			// These casts rely on createData having filled mAdditional and mSendInfo with these
			// concrete types for this command value.
			IpMsgDataAdditional_SENDMSG sg = (IpMsgDataAdditional_SENDMSG)msg.mAdditional;
			sg.strMsgContent = msgContent;
			
			IpMsgSendInfo imsi = (IpMsgSendInfo)msg.mSendInfo;
			imsi.friendToSend  = friend;
			
			// Only the queue is touched here; the message is not yet on the network when this
			// method returns.
			GlobalVars.gClientToBeSendDataList.add(msg);
			
			GlobalVars.gTimeRequestRepaintChatHisAtChatTab= LocalDateTime.now();
			// The input is cleared only after the message is queued, so on an exception the user's
			// text is still there.
			txtMsgInput.setText("");
			
		} catch(Exception e) {
			
			log.error(e.getMessage() , e);
			GlobalVars.gUiErrorInfo.time = LocalDateTime.now();
			GlobalVars.gUiErrorInfo.info = e.getMessage();
		}
		
		
		log.info("onSendMsg end");
	}
	
	/**
	 * Resolves the stored uuid against the current global data: the stranger node is checked
	 * first, then a linear scan of the friend array. Returns null when the uuid is empty or no
	 * longer present in the array.
	 */
	public PcNodeWithRuntimeInfo getSelectedFriend() {
		PcNodeWithRuntimeInfo friend = null ;
		
		if(StringUtils.equals(this.mManualSelectFriendUuid, GlobalVars.gStranger.nodeUuid)) {
			friend = GlobalVars.gStranger;
		} else if (StringUtils.isNotEmpty(mManualSelectFriendUuid)){
			
			PcNodeWithRuntimeInfo[] arr = GlobalVars.gFriendListNotIncludeStranger;
			if(arr!=null&&arr.length>0) {
				for(PcNodeWithRuntimeInfo pn:arr) {
					if(StringUtils.equals(this.mManualSelectFriendUuid, pn.nodeUuid)) {
						friend = pn;
						break;
					}
				}
			}
		} else {
			friend = null;
		}
		
		return friend;
	}

	private void initTableFriend() {
		Logger log = LoggerFactory.getLogger(PanelChat.class);
		
		log.info("initTableFriend begin...");
		
		
		initJTableFriendData();

		
		TableColumnModel tcm = this.tableFriendList.getColumnModel();
		// Only the first seven of the nine columns get a preferred width; the last two keep the
		// JTable default.
		tcm.getColumn(0).setPreferredWidth(40);
		tcm.getColumn(1).setPreferredWidth(120);
		tcm.getColumn(2).setPreferredWidth(160);
		tcm.getColumn(3).setPreferredWidth(60);
		tcm.getColumn(4).setPreferredWidth(130);
		tcm.getColumn(5).setPreferredWidth(130);
		tcm.getColumn(6).setPreferredWidth(120);
		
		

		log.info("onMainPanelShow end");

	}


	/**
	 * Re-selects the row of the friend held in mManualSelectFriendUuid after the model has
	 * changed. The stranger maps to row 0 and friend i to row i+1. The loop does not break, so if
	 * two entries share a uuid the later row ends up selected. If the friend is gone, no row is
	 * selected.
	 */
	public void restoreSelectedRowForTableFriend() {
		Logger log = LoggerFactory.getLogger(PanelChat.class);
		log.info("loadFriendData begin...");

		
		PcNodeWithRuntimeInfo oldSelectedData = this.getSelectedFriend();
		if(oldSelectedData!=null) {
			log.info("oldSelectedData.multiRemoteHostIps:" + oldSelectedData.multiRemoteHostIps);
		}
		
		if (oldSelectedData != null) {

			if (StringUtils.equals(oldSelectedData.nodeUuid, GlobalVars.gStranger.nodeUuid)) {
				tableFriendList.setRowSelectionInterval(0,0);

			} else {
				
				PcNodeWithRuntimeInfo[] fArr = GlobalVars.gFriendListNotIncludeStranger;
				
				for (int i = 0; i < fArr.length; i++) {
					PcNode pn = fArr[i];
				
					if (StringUtils.equals(pn.nodeUuid, oldSelectedData.nodeUuid)) {
						log.info("restore table selected row, i:" + i+",nodeUuid:" + oldSelectedData.nodeUuid +",multiRemoteHostIps:" +oldSelectedData.multiRemoteHostIps);
						tableFriendList.setRowSelectionInterval(i+1,i+1);
					}
				}

			}
		}

		log.info("loadFriendData end");

	}

	/**
	 * Firing a full data change makes the JTable re-read the counts and values from GlobalVars; it
	 * also drops the selection, which is why the restore step must follow it.
	 */
	public void notifyAfterTableDataChanged() {

		TableModel tm = this.tableFriendList.getModel();
		
		if (tm instanceof DefaultTableModel) {
			DefaultTableModel dtm = (DefaultTableModel) tm;
			dtm.fireTableDataChanged();
		}
		
		this.restoreSelectedRowForTableFriend();
		
		
	}

	
	private void initJTableFriendData() {
		Logger log = LoggerFactory.getLogger(PanelChat.class);
		log.info("initJTableFriendData begin...");

		LocaleSrv ls = GlobalVars.gLocaleSrv;

		final String[] columnNameArr = new String[] { 
				ls.getLangStr("ui.pc.panel.chat.friend_table.column.title.count"),
				ls.getLangStr("ui.pc.panel.chat.friend_table.column.title.memo"),
				ls.getLangStr("ui.pc.panel.chat.friend_table.column.title.ip"),
				ls.getLangStr("ui.pc.panel.chat.friend_table.column.title.remote_group"),
				ls.getLangStr("ui.pc.panel.chat.friend_table.column.title.remote_nick_name"),
				ls.getLangStr("ui.pc.panel.chat.friend_table.column.title.active_time"),
				ls.getLangStr("ui.pc.panel.chat.friend_table.column.title.remote_ip"),
				ls.getLangStr("ui.pc.panel.chat.friend_table.column.title.remote_host_name"),
				ls.getLangStr("ui.pc.panel.chat.friend_table.column.title.remote_logon"),
				
				};
				

		// The anonymous model keeps no data of its own: each call reads the live GlobalVars
		// arrays, so replacing gFriendListNotIncludeStranger changes the table once a data-change
		// event is fired.
		TableModel dataModel = new DefaultTableModel() {
			public int getColumnCount() {
				return columnNameArr.length;
			}

			
			public int getRowCount() {
				// The +1 is the fixed stranger row in front of the friends, so an empty friend
				// array still gives one row.
				return  GlobalVars.gFriendListNotIncludeStranger.length+1;
			}

			public Object getValueAt(int row, int col) {
				PcNodeWithRuntimeInfo n;
				if(row==0) {
					n = GlobalVars.gStranger;
				} else {
					n = GlobalVars.gFriendListNotIncludeStranger[row-1];
				}
				
				
				
				switch(col) {
					case 0:
						return n.iTextMsgCount;
					case 1:
						return n.memo;
					case 2:
						return n.multiRemoteHostIps;
					case 3:
						return n.userGroupName;
					case 4:
						return n.remoteUserNickName;
					case 5:
						String strTime = "";
						LocalDateTime t = n.lastActiveTime();
						if(StringUtils.isEmpty(n.multiRemoteHostIps)&&t!=null) {
							log.debug("stop");
						}
						// Example: a last-active time of 5 March 14:07:09.250 is shown as "03-05
						// 14:07:09.250"; a null time gives an empty cell.
						DateTimeFormatter fdf = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS");
						if(t!=null) {
							strTime = fdf.format(t);
						}
						return strTime;
					case 6:
						
						return n.remoteIpConnected;
					case 7:
						return n.hostname;
					case 8:
						return n.remoteUserLogonName;
				
				default:
					return "-";
				}
			}

			
			public String getColumnName(int column) {
				return columnNameArr[column];
			}
			
			public boolean isCellEditable(int row ,int col){
		    	 return false;   
			}

		};

		this.tableFriendList.setModel(dataModel);
		log.info("initJTableFriendData end");
	}

	/**
	 * Called by a timer; each part redraws only when its request time is set and is later than its
	 * last paint time. The chat history is drawn only when a friend is selected.
	 */
	public void onTimerUpdateUiIfNeed() {
		Logger log = LoggerFactory.getLogger(PanelChat.class);
		log.debug("onTimerUpdateUi begin:");
		
		try {

			// The time is taken before any repainting, so a request stamped while the repaint runs
			// is later than the stored paint time and is picked up on the next tick.
			LocalDateTime now = LocalDateTime.now();
			
			PcNodeWithRuntimeInfo selectedFriend = this.getSelectedFriend();
			
			LocalDateTime tReqFriendList = GlobalVars.gTimeRequestRepaintFriendListAtChatTab;
			
			if(tReqFriendList!=null) {
				LocalDateTime tDoneFriendList = GlobalVars.gTimePaintFriendListAtChatTab;
				// Example: a request at 10:00:05 with the last paint at 10:00:03 causes a repaint;
				// a paint at 10:00:06 does not.
				if(tDoneFriendList==null || tDoneFriendList.isBefore(tReqFriendList)) {
					this.onTimerUpdateUiForFriendList(selectedFriend);
					GlobalVars.gTimePaintFriendListAtChatTab = now;
				}
			}
			
			
			if(selectedFriend!=null) {
				
				LocalDateTime tReqChatHis = GlobalVars.gTimeRequestRepaintChatHisAtChatTab;
				if(tReqChatHis!=null) {
					LocalDateTime tDoneChatHis = GlobalVars.gTimePaintChatHisAtChatTab;
					if(tDoneChatHis==null || tDoneChatHis.isBefore(tReqChatHis)) {
						mPanelChatRight.onTimerUpdateUiForChatHistory(selectedFriend);
						GlobalVars.gTimePaintChatHisAtChatTab = now;
					}
				}
			}
			
		
		} catch(Exception e) {
			log.error(e.getMessage() , e);
			GlobalVars.gUiErrorInfo.time = LocalDateTime.now();
			GlobalVars.gUiErrorInfo.info = e.getMessage();
		}
		log.debug("onTimerUpdateUi end");
		
	}

	/**
	 * Rebuilds the per-friend runtime info and message counts from a snapshot of all received
	 * messages, then refreshes the table. Messages matched by no friend's IP update the stranger
	 * node instead.
	 */
	private void onTimerUpdateUiForFriendList(PcNodeWithRuntimeInfo selectedFriend) throws UnsupportedEncodingException {
		Logger log = LoggerFactory.getLogger(PanelChat.class);
		log.info("onTimerUpdateUiForFriendList begin");
		
		boolean bHasChanged = false;
		
		
		IpMsgProtocolSrv ims = new IpMsgProtocolSrv();
		
		LinkedList<IpMsgData> allReceivedDataList = new LinkedList<>();
		
		// The map's values are copied into an array first, so the loop below works on a fixed
		// snapshot of the global map.
		Object[] msgArr =  GlobalVars.gReceivedIpMsgNumToMsgMap.values().toArray();
		
		for(Object objMsg : msgArr) {
			IpMsgData msg  = (IpMsgData)objMsg;
			allReceivedDataList.add(msg);
		}
		
		LinkedList<IpMsgData> allSentMsgList = new LinkedList<>();
		allSentMsgList.addAll(GlobalVars.gClientToBeSendDataList);
		
		if(allReceivedDataList.isEmpty()) {
			// When nothing has been received at all, the method ends here and the table is not
			// refreshed.
			return;
		}
		// Ascending createTime puts the newest message last, which is what the get(size()-1)
		// lookups below rely on.
		allReceivedDataList.sort(new Comparator<IpMsgData>() {

			@Override
			public int compare(IpMsgData o1, IpMsgData o2) {
				 
				return o1.createTime.compareTo(o2.createTime);
			}});
		
		LinkedList<IpMsgData> receivedDataForFriendsList = new LinkedList<>();
		
		log.info("step 1, process friends");
		PcNodeWithRuntimeInfo[] friendArr = GlobalVars.gFriendListNotIncludeStranger;
			
		IpMsgReceiveSrv imrs = new IpMsgReceiveSrv();
		
		for(PcNodeWithRuntimeInfo n : friendArr) {
			
			LinkedList<IpMsgData> receivedDataList = ims.getByIp(allReceivedDataList, n);
			
			ims.getByIp(allSentMsgList, n);
			
			
			receivedDataForFriendsList.addAll(receivedDataList);
			
			int iRecvMsgCount = 0;
			if(!receivedDataList.isEmpty()) {
				
				
				IpMsgData lastData = receivedDataList.get(receivedDataList.size()-1);
				// The newest message's time is compared with the stored lastReceivedTime, so the
				// runtime info is updated only when a newer message has arrived since the last
				// pass.
				if(n.lastReceivedTime==null||(!lastData.createTime.equals(n.lastReceivedTime))) {
				
					imrs.updateRuntimeInfoWithoutIp(lastData,n);
					bHasChanged = true;
				}
				
				iRecvMsgCount = ims.getTextMsgCount(receivedDataList);
				
			}
			
			// The count is reset on every pass, to 0 when a friend has no matching messages, so it
			// always reflects the current snapshot.
			n.iTextMsgCount = iRecvMsgCount;
				
				
			
		}
		
		
		log.info("step 2, process non-friends");
			
		LinkedList<IpMsgData> receivedDataForNonFriendsList = new LinkedList<>();

	
		for(IpMsgData d : allReceivedDataList) {
			// A message counts as a stranger's when no friend's IP filter returned it. The check
			// runs on a LinkedList, so its cost grows with both list sizes.
			if(!receivedDataForFriendsList.contains(d)) {
				receivedDataForNonFriendsList.add(d);
			}
		}
		
		log.info("receivedDataForNonFriendsList.size():" + receivedDataForNonFriendsList.size());
		if(!receivedDataForNonFriendsList.isEmpty()) {
			
			// Only the stranger's runtime info is updated here; its iTextMsgCount is not changed
			// by this method.
			PcNodeWithRuntimeInfo n = GlobalVars.gStranger;
			IpMsgData lastData = receivedDataForNonFriendsList.get(receivedDataForNonFriendsList.size()-1);
			
			if(n.lastReceivedTime==null||(!lastData.createTime.equals(n.lastReceivedTime))) {
				
				imrs.updateRuntimeInfoWithoutIp(lastData,n);
				bHasChanged= true;
			}
			
			
			
		}
		
		log.info("call notifyAfterTableDataChanged begin");
		// Refreshes the table and restores the selection after the counts and runtime info above
		// have been updated.
		this.notifyAfterTableDataChanged();
		log.info("call notifyAfterTableDataChanged end");

		log.info("onTimerUpdateUiForFriendList end");
		
		
		
	}


}
