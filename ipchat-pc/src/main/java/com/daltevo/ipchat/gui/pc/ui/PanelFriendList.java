/*
 * A Swing panel that shows the stored friend list as an editable grid inside a scroll pane. The
 * grid has a header row, then one row of text fields per friend with update and delete buttons,
 * then a blank row with a create button. Friends are loaded from the global local data service
 * into pnList. The update, create and delete handlers change pnList and save the whole list back.
 * After a change, the handlers may send an online message to the affected friend and stamp a
 * global time that asks the chat tab to repaint its friend list. Handler errors are logged and
 * stored in the global background error info instead of being thrown.
 */
package com.daltevo.ipchat.gui.pc.ui;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.IpMsgConsts;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgSendSrv;
import com.daltevo.ipchat.net.vo.PcNode;
import com.daltevo.ipchat.net.vo.PcNodeWithRuntimeInfo;
import com.daltevo.ipchat.srv.LocalDataSrv;
import com.daltevo.ipchat.srv.LocaleSrv;
import com.daltevo.ipchat.srv.MessageSrv;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelFriendList extends JPanel {

	/**
	 * Grid container shown in the scroll pane's viewport. The row builders read its GridBagLayout
	 * through getLayout, so initControls must set that layout before any row is added.
	 */
	JPanel panelInScrollPane = new JPanel();
	/**
	 * In-memory friend list, in load order with new friends appended. It is saved whole on every
	 * change, and doCreate derives the new row index from its size.
	 */
	private List<PcNode> pnList = new LinkedList<PcNode>();
		
	/**
	 * Create the panel.
	 * 
	 * @throws IllegalAccessException
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IOException
	 * @throws IllegalArgumentException
	 * @throws InstantiationException
	 */
	public PanelFriendList() throws InstantiationException, IllegalAccessException, UnsupportedEncodingException, FileNotFoundException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, IOException {
		// A one-cell GridLayout makes the scroll pane fill the whole panel.
		setLayout(new GridLayout(1, 0, 0, 0));
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);		
		
		add(scrollPane);
					
		// The grid is filled before it becomes the viewport view.
		initControls(panelInScrollPane);
		
		scrollPane.setViewportView(panelInScrollPane);				
	}
	
	/**
	 * Clears both the grid and pnList so it can be rerun, as doDelete does, then reloads the
	 * friends and builds a new GridBagLayout. Row 0 is the header, friend k sits on row k, and the
	 * blank row follows. With 3 friends, they take rows 1 to 3, the blank row is row 4, and
	 * rowHeights has 3 + 2 = 5 zero minimums.
	 */
	private void initControls(JPanel panel) throws InstantiationException, IllegalAccessException, UnsupportedEncodingException, FileNotFoundException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, IOException {
		Logger log = LoggerFactory.getLogger(PanelFriendList.class);
		log.info("initControls begin...");	
			
		final LocalDataSrv lds;
		final LocaleSrv ls;			
		
		panelInScrollPane.removeAll();
		pnList.clear();
		lds = GlobalVars.gLocalDataSrv;
		ls = GlobalVars.gLocaleSrv;
		PcNode[] pnArr = lds.getFriendList(PcNodeWithRuntimeInfo.class);
		
		for (PcNode pn : pnArr) {
			pnList.add(pn);
		}

		GridBagLayout gridBagLayout = new GridBagLayout();

		gridBagLayout.columnWidths = new int[7];
		gridBagLayout.rowHeights = new int[pnArr.length + 2];

		// Only the first three columns (address, memo, port) get weights, so extra width is shared
		// equally among them; the other columns stay at their preferred widths.
		gridBagLayout.columnWeights = new double[] { 0.2, 0.2, 0.2 };		
		
		panel.setLayout(gridBagLayout);
		// header row
		String strLang = ls.getLangStr(ls.getLangStr("db.tm_friend.ip_or_host_name"));
		JLabel lblTitle = new JLabel(strLang);			
		addToPanelWithGridBag(panel, lblTitle, 0, 0, gridBagLayout);
		
		String strLang1 = ls.getLangStr(ls.getLangStr("db.tm_friend.memo"));
		JLabel lblTitle1 = new JLabel(strLang1);			
		addToPanelWithGridBag(panel, lblTitle1, 1, 0, gridBagLayout);
		
		String strLang2 = ls.getLangStr(ls.getLangStr("db.tm_friend.socket_listen_port"));
		// IPMSG_DEFAULT_PORT is the port that addLineToPanelForTextField puts in the blank row.
		JLabel lblTitle2 = new JLabel(strLang2 + "(" + IpMsgConsts.IPMSG_DEFAULT_PORT + ")");			
		addToPanelWithGridBag(panel, lblTitle2, 2, 0, gridBagLayout);	
		String strLang3 = ls.getLangStr(ls.getLangStr("db.tm_friend.socket_protocol_non_file"));
		JLabel lblTitle3 = new JLabel(strLang3 + "(" + MessageSrv.SOCKET_PROTOCOL_UDP + ")") ;			
		addToPanelWithGridBag(panel, lblTitle3, 3, 0, gridBagLayout);		
		// one row per friend
		int row = 0;
		
		// The row counter starts at 0, so the first friend lands on row 1, under the header.
		for (PcNode pn : pnArr) {
			row ++;
			addLineToPanel(pn, row);		
		}	
			
		// trailing row for adding a new friend
		row ++;
		addEmptyLineToPanel(row);			
	}
	
	/**
	 * Places one component in a single grid cell at column x, row y, stretched to fill the cell in
	 * both directions.
	 */
	private void addToPanelWithGridBag(JPanel panel, JComponent jc, int x, int y, GridBagLayout gridBagLayout) {
		GridBagConstraints gbc_panel = new GridBagConstraints();			
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = x;
		gbc_panel.gridy = y;
		gbc_panel.gridwidth = 1;
		gbc_panel.gridheight = 1;
		
		gridBagLayout.setConstraints(jc, gbc_panel);									
		panel.add(jc, gbc_panel);	
	}
	
	/**
	 * Finds the friend row by UUID, overwrites that node's fields with the current text, saves the
	 * full list and sends the friend an online message. If the port text is not an integer,
	 * parseInt throws after the address and memo of the matching node have already been changed in
	 * memory. The save is then skipped and only the error is recorded.
	 */
	private void doUpdate(String friendUuid, String ip, String memo, 
			String strSocketListenPort, 
			String strSocketProtocolNonFile,			
			JButton btn) {
		Logger log = LoggerFactory.getLogger(PanelFriendList.class);
		log.info("doUpdate begin");
		try {
			// The button is disabled while the work runs; the finally block re-enables it even
			// when an exception occurs.
			btn.setEnabled(false);
			final LocalDataSrv lds = GlobalVars.gLocalDataSrv;
			PcNode updatedPn = null;
			
			for (PcNode pn : pnList) {				
				if (StringUtils.equals(friendUuid, pn.nodeUuid)) {
					pn.multiRemoteHostIps = ip;
					pn.memo = memo;
					pn.socketAddrPort = Integer.parseInt(strSocketListenPort);
					pn.dataMap.put(LocalDataSrv.FRIENDS_KEY_SOCKET_PROTOCOL_NON_FILE, strSocketProtocolNonFile);
					updatedPn = pn;
				}
			}
			
			lds.saveFriendList(pnList);
			// Sends only when a node with this UUID was found; a UUID matching nothing still leads
			// to a save, but no message.
			if (updatedPn != null) {
				final IpMsgSendSrv ims = new IpMsgSendSrv();		
				ims.sendOnlineMsgToOneFriend((PcNodeWithRuntimeInfo)updatedPn);	
			}		
			GlobalVars.gTimeRequestRepaintFriendListAtChatTab = LocalDateTime.now();
			// No rebuild is needed, because the text fields already show the edited values.
			panelInScrollPane.invalidate();
			panelInScrollPane.repaint();	
			log.info("doUpdate end");
		} catch (Exception err) {
			log.error(err.getMessage(), err);	
			GlobalVars.gBackgroundThreadErrorInfo.time = LocalDateTime.now();
			GlobalVars.gBackgroundThreadErrorInfo.info = err.getMessage();			
		} finally {
			btn.setEnabled(true);	
		}					
	}
	
	/**
	 * Builds a new friend with a random UUID from the blank row's fields, appends it, saves the
	 * list and announces itself to the new friend. A non-numeric port throws before the node is
	 * added, so pnList and the blank row stay as they were.
	 */
	protected void doCreate(JTextField textFieldIp, JTextField textFieldMemo, 
			JTextField textFieldSocketListenPort, 
			JTextField textFieldSocketProtocolNonFile,
			JButton btn) {
		Logger log = LoggerFactory.getLogger(PanelFriendList.class);
		log.info("doCreate begin");
		try {
			btn.setEnabled(false);
			final LocalDataSrv lds = GlobalVars.gLocalDataSrv;
			PcNode pn = new PcNodeWithRuntimeInfo();
			pn.nodeUuid = UUID.randomUUID().toString();
			pn.multiRemoteHostIps = textFieldIp.getText();
			pn.memo = textFieldMemo.getText();		
			pn.socketAddrPort = Integer.parseInt(textFieldSocketListenPort.getText());
			pn.dataMap.put(LocalDataSrv.FRIENDS_KEY_SOCKET_PROTOCOL_NON_FILE, textFieldSocketProtocolNonFile.getText());
			
			pnList.add(pn);
			lds.saveFriendList(pnList);
			
			final IpMsgSendSrv ims = new IpMsgSendSrv();		
			ims.sendOnlineMsgToOneFriend((PcNodeWithRuntimeInfo)pn);				
			// replace the input row with the new friend row and a fresh input row
			panelInScrollPane.remove(textFieldIp);
			panelInScrollPane.remove(textFieldMemo);
			panelInScrollPane.remove(textFieldSocketListenPort);
			panelInScrollPane.remove(textFieldSocketProtocolNonFile);
			panelInScrollPane.remove(btn);
			// After the add, the size equals the new friend's row. For example, with 2 friends
			// before, the new friend takes row 3, where the blank row was, and the new blank row
			// goes to row 4.
			int row = pnList.size();
			addLineToPanel(pn, row);	
			row ++;
			addEmptyLineToPanel(row);
			GlobalVars.gTimeRequestRepaintFriendListAtChatTab = LocalDateTime.now();			
			panelInScrollPane.validate();
			panelInScrollPane.repaint();										
			log.info("doCreate end");		
		} catch (Exception err) {
			log.error(err.getMessage(), err);
			GlobalVars.gBackgroundThreadErrorInfo.time = LocalDateTime.now();
			GlobalVars.gBackgroundThreadErrorInfo.info = err.getMessage();
			
		} finally {
			btn.setEnabled(true);	
		}				
	}
	
	/**
	 * Removes every node whose UUID matches, saves the list, and rebuilds the whole grid through
	 * initControls so the remaining rows are renumbered without gaps.
	 */
	protected void doDelete(String friendUuid, JTextField textFieldIp, JTextField textFieldMemo,
			JTextField textFieldSocketListenPort, 
			JTextField textFieldSocketProtocolNonFile,
			JButton btnUpdate, JButton btnDelete) 
	{
		Logger log = LoggerFactory.getLogger(PanelFriendList.class);
		log.info("doDelete begin");
		try {
			btnDelete.setEnabled(false);
			final LocalDataSrv lds = GlobalVars.gLocalDataSrv;
			
			// Iterating over an array copy lets pnList.remove run inside the loop without a
			// ConcurrentModificationException.
			Object[] arr = pnList.toArray();
			PcNode pn;
			for (Object obj: arr) {
				pn = (PcNode)obj;
				
				if (StringUtils.equals(friendUuid, pn.nodeUuid)) {
					pnList.remove(pn);	
				}
			}
			
			lds.saveFriendList(pnList);		
			panelInScrollPane.remove(textFieldIp);
			panelInScrollPane.remove(textFieldMemo);
			panelInScrollPane.remove(textFieldSocketListenPort);
			panelInScrollPane.remove(textFieldSocketProtocolNonFile);
			panelInScrollPane.remove(btnUpdate);		
			panelInScrollPane.remove(btnDelete);
			log.info("call panelInScrollPane.repaint()");
			GlobalVars.gTimeRequestRepaintFriendListAtChatTab = LocalDateTime.now();
			// initControls reloads the friends from the data service, so the grid shows what was
			// just saved. validate then lays out the new components.
			initControls(panelInScrollPane);
			panelInScrollPane.validate();
			panelInScrollPane.repaint();
			log.info("doDelete end");
		} catch (Exception err) {
			log.error(err.getMessage(), err);
			GlobalVars.gBackgroundThreadErrorInfo.time = LocalDateTime.now();
			GlobalVars.gBackgroundThreadErrorInfo.info = err.getMessage();
		} finally {
			btnDelete.setEnabled(true);	
		}					
	}
	
	/**
	 * Adds one friend's row: the four text fields come from addLineToPanelForTextField, with
	 * update and delete buttons in columns 4 and 5. The listeners capture the UUID and the field
	 * objects, so the update handler reads the text as it is at click time.
	 */
	private void addLineToPanel(PcNode pn, int row) {	
		final String friendUuid = pn.nodeUuid;
		
		JPanel panel = this.panelInScrollPane;
		
		GridBagLayout gridBagLayout = (GridBagLayout)panelInScrollPane.getLayout();			
		LocaleSrv ls = GlobalVars.gLocaleSrv;

		// These holders act as out parameters, so the shared helper can hand back the four fields
		// it creates.
		MutableObject<JTextField> hIp = new MutableObject<JTextField>();
		MutableObject<JTextField> hMemo = new MutableObject<JTextField>();
		MutableObject<JTextField> hSocketListenPort = new MutableObject<JTextField>();
		MutableObject<JTextField> hSocketProtocolNonFile = new MutableObject<JTextField>();
		
		addLineToPanelForTextField(pn, row, hIp, hMemo,
				hSocketListenPort, hSocketProtocolNonFile);
		
		final JTextField textFieldIp = hIp.getValue();
		final JTextField textFieldMemo = hMemo.getValue();
		final JTextField textFieldSocketListenPort = hSocketListenPort.getValue();
		final JTextField textFieldSocketProtocolNonFile = hSocketProtocolNonFile.getValue();
		JButton btnUpdate = new JButton(
				ls.getLangStr("ui.pc.panel.friend_list.btn_update")
		);
		btnUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {		
				doUpdate(friendUuid, textFieldIp.getText(), textFieldMemo.getText(),
						textFieldSocketListenPort.getText(), 
						textFieldSocketProtocolNonFile.getText(),
						btnUpdate);
			}					
		});		
		addToPanelWithGridBag(panel, btnUpdate, 4, row, gridBagLayout);
		JButton btnDelete = new JButton(
				ls.getLangStr("ui.pc.panel.friend_list.btn_delete")
		);
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {	
				// The delete handler receives the row's components so it can remove them from the
				// grid.
				doDelete(friendUuid, textFieldIp, textFieldMemo,
						textFieldSocketListenPort, 
						textFieldSocketProtocolNonFile,
						btnUpdate, btnDelete);
			}					
		});				
		addToPanelWithGridBag(panel, btnDelete, 5, row, gridBagLayout);			
	}

	/**
	 * Creates the four text fields in columns 0 to 3 of the given row. A null pn means the blank
	 * input row: its address and memo stay empty, its port is IPMSG_DEFAULT_PORT (2425) and its
	 * protocol is "udp".
	 */
	private void addLineToPanelForTextField(PcNode pn, int row,
			MutableObject<JTextField> hIp,
			MutableObject<JTextField> hMemo,
			MutableObject<JTextField> hSocketListenPort, 
			MutableObject<JTextField> hSocketProtocolNonFile) 
	{
		JPanel panel = this.panelInScrollPane;
		
		GridBagLayout gridBagLayout = (GridBagLayout)this.panelInScrollPane.getLayout();			
		
		final JTextField textFieldIp = new JTextField();
		if (pn != null) {
			textFieldIp.setText(pn.multiRemoteHostIps);					
		}
		
		textFieldIp.setColumns(10);
		addToPanelWithGridBag(panel, textFieldIp, 0, row, gridBagLayout);
		hIp.setValue(textFieldIp);
		final JTextField textFieldMemo = new JTextField();
		if (pn != null) {
			textFieldMemo.setText(pn.memo);					
		}
	
		textFieldMemo.setColumns(10);
		addToPanelWithGridBag(panel, textFieldMemo, 1, row, gridBagLayout);
		hMemo.setValue(textFieldMemo);
		final JTextField textFieldSocketListenPort = new JTextField();	
		String s = IpMsgConsts.IPMSG_DEFAULT_PORT + "";
		// A friend's port is shown as its int value converted to text.
		if (pn != null) {		
			s = pn.socketAddrPort + "";					
		}
		
		textFieldSocketListenPort.setText(s);									
		
		textFieldSocketListenPort.setColumns(10);
		addToPanelWithGridBag(panel, textFieldSocketListenPort, 2, row, gridBagLayout);
		hSocketListenPort.setValue(textFieldSocketListenPort);
		final JTextField textFieldSocketProtocolNonFile = new JTextField();	
		String s1 = null;
		if (pn != null) {		
			// The protocol is stored in dataMap under the same key that doUpdate and doCreate
			// write. A missing or empty value also falls back to "udp".
			Object protocol = pn.dataMap.get(LocalDataSrv.FRIENDS_KEY_SOCKET_PROTOCOL_NON_FILE);
			if (protocol != null) {
				s1 = protocol + "";
			}
		}		
		if (StringUtils.isEmpty(s1)) {
			s1 = MessageSrv.SOCKET_PROTOCOL_UDP;
		}		
		textFieldSocketProtocolNonFile.setText(s1);										
		
		textFieldSocketProtocolNonFile.setColumns(10);
		addToPanelWithGridBag(panel, textFieldSocketProtocolNonFile, 3, row, gridBagLayout);
		hSocketProtocolNonFile.setValue(textFieldSocketProtocolNonFile);
	}
	
	/**
	 * Adds the blank input row. It has only a create button in column 4 and no delete button,
	 * since no stored friend exists for it yet.
	 */
	private void addEmptyLineToPanel(int row) {
		JPanel panel = this.panelInScrollPane;
		
		GridBagLayout gridBagLayout = (GridBagLayout)this.panelInScrollPane.getLayout();			
		LocaleSrv ls = GlobalVars.gLocaleSrv;					
		MutableObject<JTextField> hIp = new MutableObject<JTextField>();
		MutableObject<JTextField> hMemo = new MutableObject<JTextField>();
		MutableObject<JTextField> hSocketListenPort = new MutableObject<JTextField>();
		MutableObject<JTextField> hSocketProtocolNonFile = new MutableObject<JTextField>();
		
		PcNode pn = null;
		
		addLineToPanelForTextField(pn, row, hIp, hMemo,
				hSocketListenPort, hSocketProtocolNonFile);
		
		final JTextField textFieldIp = hIp.getValue();
		final JTextField textFieldMemo = hMemo.getValue();
		final JTextField textFieldSocketListenPort = hSocketListenPort.getValue();
		final JTextField textFieldSocketProtocolNonFile = hSocketProtocolNonFile.getValue();
		final JButton btnCreate = new JButton(
				ls.getLangStr("ui.pc.panel.friend_list.btn_create")
		);
		btnCreate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {		
				doCreate(textFieldIp, textFieldMemo, 
						textFieldSocketListenPort, 
						textFieldSocketProtocolNonFile,
						btnCreate);
			}				
		});
		
		addToPanelWithGridBag(panel, btnCreate, 4, row, gridBagLayout);	
	}
}
