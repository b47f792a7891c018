/*
 * Shows the chat history with one selected peer as a table, with a text area and a send button
 * below it. onTimerUpdateUiForChatHistory rebuilds the shared list mMsgDataListForSelectFriend
 * from the global sent and received messages, then fires a data-changed event. The table model
 * reads that list live and gives each message two rows: an info line and a body line. Body cells
 * in the message column are drawn by ChatLogRenderer objects cached per message index. Resizing
 * the panel recomputes column widths so the message column fills the viewport.
 */
package com.daltevo.ipchat.gui.pc.ui;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.IpMsgConsts;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgProtocolSrv;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgDataAdditional_SENDMSG;
import com.daltevo.ipchat.net.vo.PcNodeWithRuntimeInfo;
import com.daltevo.ipchat.srv.LocaleSrv;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聊天面板(右边)
 *
 */
@SuppressWarnings("serial")
public class PanelChatRight extends JPanel {
	JTable tableChatHisListOf1Frend;
	JScrollPane scrollPanelForChatHist;
	public JTextArea textMsgInput;
	JScrollPane scrollPanelForTextMsgInput;
	JButton btnSend;
	
	private PanelChat parentPanelChat;

	/**
	 * The list the table model and every ChatLogRenderer read from; it is refilled in place with
	 * clear and addAll, so the references they hold stay valid.
	 */
	List<IpMsgData> mMsgDataListForSelectFriend;
	//渲染对象的【数组】
	List<ChatLogRenderer> mTblRendererOfMsgContent = new ArrayList<ChatLogRenderer>();//在第一次调用getCellRenderer方法后保存下来，等待下次使用
	
	/**
	 * Builds a two-row GridBag layout: a vertical split pane (history above, input below) in row 0
	 * and the send button in row 1.
	 */
	public PanelChatRight(PanelChat parentPanelChat) {
		LocaleSrv ls = GlobalVars.gLocaleSrv;
		
		addContainerListener(new ContainerAdapter() {
			@Override
			public void componentAdded(ContainerEvent e) {
			}
		});
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
			}
			@Override
			public void componentResized(ComponentEvent e) {
				onPanelResized();
			}
		});
		this.parentPanelChat = parentPanelChat;
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		// Only row 0 has a non-zero weight, so the split pane takes all extra height and the
		// button row keeps its preferred height.
		gridBagLayout.rowWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
		this.setLayout(gridBagLayout);
		
		//center.right panel
		final JSplitPane splitPaneRigth = new JSplitPane();
		splitPaneRigth.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// The divider is reset on every resize, giving the history table 70% and the input
				// area 30% of the split pane's height.
				splitPaneRigth.setDividerLocation(0.7d);
			}
		});
		splitPaneRigth.setOrientation(JSplitPane.VERTICAL_SPLIT);
		GridBagConstraints gbc_splitPaneRigth = new GridBagConstraints();
		gbc_splitPaneRigth.insets = new Insets(0, 0, 5, 0);
		gbc_splitPaneRigth.fill = GridBagConstraints.BOTH;
		gbc_splitPaneRigth.gridx = 0;
		gbc_splitPaneRigth.gridy = 0;
		this.add(splitPaneRigth, gbc_splitPaneRigth);
		
		mMsgDataListForSelectFriend = new LinkedList<IpMsgData>();
		{
			tableChatHisListOf1Frend = new JTable() {
				@Override
				public TableCellRenderer getCellRenderer(int row, int column) {
					// Odd rows are message bodies; their message index is (row-1)/2, so row 5 maps
					// to message 2. Renderers are appended until the cache reaches that index,
					// and cached renderers are reused across refreshes; the cache never shrinks
					// when the list gets shorter.
					if(row % 2 == 1) {
						if(column == 1) {
							int msgIndex = (row-1) / 2;
							while(mTblRendererOfMsgContent.size()-1 < msgIndex) {
								ChatLogRenderer crl = new ChatLogRenderer(mMsgDataListForSelectFriend);
								crl.setEditable(false);
								
								mTblRendererOfMsgContent.add(crl);
							}
							return mTblRendererOfMsgContent.get(msgIndex);
						}
					}
					return super.getCellRenderer(row, column);
				}				
			};
			tableChatHisListOf1Frend.setCellSelectionEnabled(true);//允许单元格选择
						
			final String[] columnNameArr = {"remote", "message", "me"};

			final IpMsgProtocolSrv imps = new IpMsgProtocolSrv();
			GlobalVars.gLocalDataSrv.getAppConfigData();
			
			final TableModel dataModel = new DefaultTableModel() {
				@Override
				public int getColumnCount() {
					return columnNameArr.length;
				}
				@Override
				public int getRowCount() {
					// Two rows per message; an empty list gives an empty table.
					return mMsgDataListForSelectFriend.size() * 2;
				}
				@Override
				public Object getValueAt(int row, int col) {
					boolean isInfoLine;
					int dataRow;
					
					// Even row 4 maps to message 2's info line and odd row 5 to the same message's
					// body.
					if(row % 2 == 0) {
						dataRow = row / 2;
						isInfoLine = true;
					} else {
						dataRow = (row-1) / 2;
						isInfoLine = false;
					}

					IpMsgData d = mMsgDataListForSelectFriend.get(dataRow);
					boolean bIsRecv = d.isReceivedData();
					switch (col) {
					case 0:
						// A "*" in column 0 marks a received message and a "*" in column 2 marks a
						// sent one, so the star shows which side the message came from; body rows
						// leave both side columns blank.
						if(isInfoLine) {
							if(bIsRecv) {
								return "*";
							} else {
								return "";
							}
						} else {
							return "";
						}
					case 1:
						if(isInfoLine) {
							boolean bShowRealtimeStatus = true;
							StringBuffer sb = new StringBuffer();
							PcNodeWithRuntimeInfo pn = null;
							// The info text is written into sb by the protocol service, with the
							// realtime-status flag on and no node passed.
							imps.getMsgInfoForChatNow(d, sb, bShowRealtimeStatus, pn);
							return sb.toString();
						} else {
							// The cast relies on every listed message carrying an
							// IpMsgDataAdditional_SENDMSG as its additional data.
							IpMsgDataAdditional_SENDMSG sg = (IpMsgDataAdditional_SENDMSG) d.mAdditional;
							return sg.strMsgContent;
						}
					case 2:
						if(isInfoLine) {
							if(bIsRecv) {
								return "";
							} else {
								return "*";
							}
						} else {
							return "";
						}
					default:
						return "-";
					}
				}
				@Override
				public String getColumnName(int column) {
					return columnNameArr[column];
				}
				@Override
				public boolean isCellEditable(int row, int col) {
					return false;
				}
			};
			tableChatHisListOf1Frend.setModel(dataModel);
			tableChatHisListOf1Frend.getTableHeader().setVisible(false);//隐藏表头
			tableChatHisListOf1Frend.setShowGrid(false);//不显示格子
			scrollPanelForChatHist = new JScrollPane(tableChatHisListOf1Frend);
			scrollPanelForChatHist.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPanelForChatHist.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			
			// With auto-resize off, the widths set in onPanelResized are used as given; because
			// the horizontal scrollbar is disabled, a table wider than the viewport is clipped.
			tableChatHisListOf1Frend.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			
			splitPaneRigth.setLeftComponent(scrollPanelForChatHist);
		}
		
		//add input text field
		{
			textMsgInput = new JTextArea();
			scrollPanelForTextMsgInput = new JScrollPane(textMsgInput);
			textMsgInput.setLineWrap(true);
			splitPaneRigth.setRightComponent(scrollPanelForTextMsgInput);
		}
		
		{
			String strSendText = ls.getLangStr("ui.pc.panel.chat.send_btn.text");
			btnSend = new JButton(strSendText);
			btnSend.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Sending is handled by the parent panel, which reads textMsgInput.
					parentPanelChat.onSendMsg();
				}
			});
			
			GridBagConstraints gbc_buttonSend = new GridBagConstraints();
			gbc_buttonSend.gridx = 0;
			gbc_buttonSend.gridy = 1;
			this.add(btnSend, gbc_buttonSend);
		}
		
	}

	/**
	 * Side columns get 30 px each and the message column gets the rest of the viewport width, e.g.
	 * a 400 px viewport gives 400-30-30 = 340 px.
	 */
	protected void onPanelResized() {
		final Logger log = LoggerFactory.getLogger(PanelChat.class);
		log.info("onPanelResized begin:");
		Rectangle rectSc = scrollPanelForChatHist.getViewportBorderBounds();
		TableColumnModel tcm = tableChatHisListOf1Frend.getColumnModel();
		int width0 = 30;
		int width2 = 30;
		tcm.getColumn(0).setPreferredWidth(width0);
		tcm.getColumn(1).setPreferredWidth(rectSc.width - width0 - width2);
		tcm.getColumn(2).setPreferredWidth(width2);
	}
	
	
	@SuppressWarnings("unchecked")
	public void onTimerUpdateUiForChatHistory(PcNodeWithRuntimeInfo selectedFriend)
			throws UnsupportedEncodingException {
		final Logger log = LoggerFactory.getLogger(PanelChat.class);
		log.info("onTimerUpdateUiForChatHistory begin:");
		if(selectedFriend == null) {
			return;
		}
				
		LinkedList<IpMsgData> msgListForAll = new LinkedList<IpMsgData>();
		
		//(1) 发送数据
		msgListForAll.addAll(GlobalVars.gClientToBeSendDataList);
		
		//(2)收到的消息来源
		Object[] msgArr = GlobalVars.gReceivedIpMsgNumToMsgMap.values().toArray();
		for(Object objMsg : msgArr) {
			IpMsgData msg = (IpMsgData) objMsg;
			msgListForAll.add(msg);
		}
		
		LinkedList<IpMsgData> msgListForOneUser = new LinkedList<IpMsgData>();
		HashSet<String> receivedMsgKeySet = new HashSet<String>(); //已收到的消息的判定key，每1个元素表示收到消息的key
		PcNodeWithRuntimeInfo stranger = GlobalVars.gStranger;
		PcNodeWithRuntimeInfo[] friendArr = GlobalVars.gFriendListNotIncludeStranger;
		for(IpMsgData d : msgListForAll) {
			//只处理命令类别为32的消息
			if(d.mHeader.getCmdClass() != IpMsgConsts.IPMSG_SENDMSG) {
				continue;
			}

			boolean bMsgMatchSelectedFriend = true;
			//判断消息来源是属于哪个朋友的
			if(selectedFriend == stranger) {//表示选择"陌生人",需要判断是否在gFriendListNotIncludeStranger列表中
				
				boolean bMsgMatchToAFriend = false;//标记数据包发送方或接收方是否属于朋友中的某1个
				for(PcNodeWithRuntimeInfo fn : friendArr) {
					if(fn.matchOneIpOrHostname(d)) {
						bMsgMatchToAFriend = true;
						break;
					}
				}
				// For the stranger entry, a message is kept only when it matches none of the
				// friends in the list.
				bMsgMatchSelectedFriend = !bMsgMatchToAFriend;
			} else {
				bMsgMatchSelectedFriend = selectedFriend.matchOneIpOrHostname(d);
			}
			  
			if(bMsgMatchSelectedFriend) {
				if(d.isReceivedData()) {//如果是收到的数据
					//判断消息要不要添加进去
					final String keyToCheck = d.mHeader.strMsgKey + "*" + d.remoteHostIpConnected;
					if(receivedMsgKeySet.contains(keyToCheck)) { //如果已经收到，则不保存消息
						continue;
					}
					receivedMsgKeySet.add(keyToCheck);
				}
				
				msgListForOneUser.add(d);
			}
		}
		
		// Sorts ascending by createTime; List.sort is stable, so messages with equal times keep
		// their gathering order, sent before received.
		msgListForOneUser.sort( new Comparator<IpMsgData>() {
			@Override
			public  int compare(IpMsgData o1, IpMsgData o2) {
				return o1.createTime.compareTo(o2.createTime);
			}
		});
		
		// The result is copied into the existing list instead of replacing it, because the table
		// model and the renderers hold this list object.
		mMsgDataListForSelectFriend.clear();
		mMsgDataListForSelectFriend.addAll(msgListForOneUser);

		TableModel tm = tableChatHisListOf1Frend.getModel();
		if(tm instanceof DefaultTableModel) {
			DefaultTableModel dtm = (DefaultTableModel)tm;
			// Firing the change makes the table query getRowCount and the cell values again,
			// picking up the new list size.
			dtm.fireTableDataChanged();
		}
		
		log.info("onTimerUpdateUiForChatHistory end");
	}
	
}
