/*
 * Shows the stored chat history for a chosen time range, filtered by nickname and message text, in
 * a read-only styled text pane on an absolutely positioned panel. The constructor builds the
 * widgets and then calls onPanelInit, which sets the range to the last three days and loads the
 * history. The Search button reloads with the current filters. Each resize applies localized label
 * text and stretches the results pane. reloadLogData clears the document and appends, for each
 * message, a header line and a content line, coloured from the app config by message direction.
 * Failures are logged and stored in GlobalVars.gUiErrorInfo.
 */
package com.daltevo.ipchat.gui.pc.ui;

import com.daltevo.ipchat.dbmodel.generated.TtMessage;
import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgProtocolSrv;
import com.daltevo.ipchat.net.vo.PcNodeWithRuntimeInfo;
import com.daltevo.ipchat.srv.LocalDataSrv;
import com.daltevo.ipchat.srv.LocaleSrv;
import com.daltevo.ipchat.srv.MessageSrv;
import com.daltevo.ipchat.vo.AppConfigData;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SpinnerDateModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelLogViewer extends JPanel {
	JSpinner spinnerStartDateInclude;
	JSpinner spinnerEndDateInclude;
	JTextPane textPaneViewLog;
	JScrollPane scrollPaneViewLog;
	DefaultStyledDocument dsdViewLog;
	private JTextField textFieldNickname;
	private JTextField textFieldMsgContent;
	JLabel lblTimeRange;
	JLabel lblNickName;
	JLabel lblMsgContent;
	JButton btnSearch;

	/**
	 * Create the panel.
	 */
	public PanelLogViewer() {
		Logger log = LoggerFactory.getLogger(PanelLogViewer.class);
		
		log.info("PanelLogViewer constructor begin...");
		
		// The labels start with English placeholder text and get their localized text only in
		// onPanelResized, so they show the placeholders until the first resize event.
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				onPanelResized();
			}
		});
		
		// With a null layout, each child below needs an explicit setBounds; only the scroll pane
		// is resized later, in onPanelResized.
		this.setLayout(null);
		
		lblTimeRange = new JLabel("time range");
		lblTimeRange.setBounds(10, 21, 66, 15);
		this.add(lblTimeRange);
		
		JLabel lblTimeRangeTo = new JLabel("-");
		lblTimeRangeTo.setBounds(241, 24, 20, 15);
		this.add(lblTimeRangeTo);
		
		btnSearch = new JButton("Search");
		btnSearch.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Exceptions are caught here rather than left to reach the event thread; the
				// message and time go to gUiErrorInfo for the UI to report.
				try {
					onSearchLog();
				} catch (Exception err) {
					log.error(err.getMessage(), err);
					GlobalVars.gUiErrorInfo.time = LocalDateTime.now();
					GlobalVars.gUiErrorInfo.info = err.getMessage();
				}
			}
		});
		btnSearch.setBounds(10, 84, 93, 23);
		this.add(btnSearch);
		
		scrollPaneViewLog = new JScrollPane();
		scrollPaneViewLog.setBounds(10, 117, 578, 470);
		this.add(scrollPaneViewLog);
		
		dsdViewLog = new DefaultStyledDocument();
		textPaneViewLog = new JTextPane(dsdViewLog);
		scrollPaneViewLog.setViewportView(textPaneViewLog);
		textPaneViewLog.setEditable(false);

		log.info("PanelLogViewer init 1");
		SpinnerDateModel sdmStart = new SpinnerDateModel();
		spinnerStartDateInclude = new JSpinner(sdmStart);
		// This placeholder is replaced in onPanelInit by a date three days back.
		spinnerStartDateInclude.setValue(new Date()); // will be refreshed !!!
		JSpinner.DateEditor jdeStart = new JSpinner.DateEditor(spinnerStartDateInclude, "yyyy-MM-dd HH:mm");
		spinnerStartDateInclude.setEditor(jdeStart);
		spinnerStartDateInclude.setBounds(86, 21, 134, 22);
		this.add(spinnerStartDateInclude);
		
		SpinnerDateModel sdmEnd = new SpinnerDateModel();
		spinnerEndDateInclude = new JSpinner(sdmEnd);
		spinnerEndDateInclude.setValue(new Date()); // will be refreshed !!!
		JSpinner.DateEditor jdeEnd = new JSpinner.DateEditor(spinnerEndDateInclude, "yyyy-MM-dd HH:mm");
		spinnerEndDateInclude.setEditor(jdeEnd);
		spinnerEndDateInclude.setBounds(271, 21, 134, 22);
		this.add(spinnerEndDateInclude);
		
		lblNickName = new JLabel("nick name");
		lblNickName.setBounds(10, 52, 54, 15);
		this.add(lblNickName);
		
		textFieldNickname = new JTextField();
		textFieldNickname.setBounds(86, 53, 100, 21);
		this.add(textFieldNickname);
		textFieldNickname.setColumns(10);
		
		lblMsgContent = new JLabel("message content");
		lblMsgContent.setBounds(207, 55, 100, 15);
		this.add(lblMsgContent);
		
		textFieldMsgContent = new JTextField();
		textFieldMsgContent.setBounds(317, 53, 282, 21);
		this.add(textFieldMsgContent);
		textFieldMsgContent.setColumns(10);
		
		// Runs last because onPanelInit reads the spinners and text fields, which must exist by
		// now.
		try {
			onPanelInit();
		} catch (Exception err) {
			log.error(err.getMessage(), err);
			GlobalVars.gUiErrorInfo.time = LocalDateTime.now();
			GlobalVars.gUiErrorInfo.info = err.getMessage();
		}
	}

	protected void onPanelInit() throws UnsupportedEncodingException, FileNotFoundException, IOException, BadLocationException {
		Logger log = LoggerFactory.getLogger(PanelLogViewer.class);
		
		log.info("onPanelInit begin...");
		
		// End of range is the current moment. Start is the same time of day three calendar days
		// earlier, so both bounds fall inside the range.
		Calendar endC = Calendar.getInstance();
		spinnerEndDateInclude.setValue(endC.getTime());
		Calendar startC = Calendar.getInstance();
		startC.add(Calendar.DATE, -3);
		
		// The spinner and sdm share one model, so both setValue calls store the same start date.
		SpinnerDateModel sdm = (SpinnerDateModel) spinnerStartDateInclude.getModel();
		spinnerStartDateInclude.setValue(startC.getTime());
		sdm.setValue(startC.getTime());
		
		// The filter fields are still empty here, so the first load has no nickname or content
		// filter.
		reloadLogData();
		
		log.info("onPanelInit end");
	}

	private void onPanelResized() {
		Logger log = LoggerFactory.getLogger(PanelLogViewer.class);
		
		log.info("onPanelResized begin...");
		
		//load language string
		log.info("load language string");
		LocaleSrv ls = GlobalVars.gLocaleSrv;
		
		lblTimeRange.setText(ls.getLangStr("ui.pc.panel.log_viewer.time_range"));
		
		lblNickName.setText(ls.getLangStr("db.tt_message.nick_name"));
		lblMsgContent.setText(ls.getLangStr("db.tt_message.msg_content"));
		
		btnSearch.setText(ls.getLangStr("ui.pc.panel.log_viewer.btn_search"));
		
		//resize viewLog place
		log.info("resize scrollPaneViewLog");
		// Keeps the pane's top-left corner and fills the rest of the panel. The right margin
		// equals x and the bottom margin is 10. Example: at x=10, y=117 in an 800x600 panel, the
		// pane becomes 780x473. In a 300x250 panel the height would be 123, which is raised to the
		// minimum of 200.
		Rectangle rect = scrollPaneViewLog.getBounds();
		int x = rect.x;
		int y = rect.y;

		int newWidth = this.getWidth() - 2 * x;
		
		int newHeight = this.getHeight() - y - 10;

		final int MIN_WIDTH = 200;
		if (newWidth < MIN_WIDTH) {
			newWidth = MIN_WIDTH;
		}

		final int MIN_HEIGHT = 200;
		if (newHeight < MIN_HEIGHT) {
			newHeight = MIN_HEIGHT;
		}
		
		scrollPaneViewLog.setBounds(x, y, newWidth, newHeight);
	}

	protected void onSearchLog() throws UnsupportedEncodingException, FileNotFoundException, IOException,
			BadLocationException {
		reloadLogData();
	}

	private void reloadLogData()
			throws UnsupportedEncodingException, FileNotFoundException, IOException, BadLocationException {
		LocalDataSrv lds = GlobalVars.gLocalDataSrv;

		// Only page 0 is requested, with room for up to 100000 messages, so one call covers the
		// whole range in practice.
		int iPageIndex = 0;
		int pageSize = 100000;
		String strSearchNickName = textFieldNickname.getText();
		String strSearchMsgContent = textFieldMsgContent.getText();

		// SpinnerDateModel holds java.util.Date values, so these casts match the models built in
		// the constructor.
		Date dStart = (Date) spinnerStartDateInclude.getValue();
		Date dEnd = (Date) spinnerEndDateInclude.getValue();
		
		// The spinner dates are turned into local date-times in the JVM's default zone before the
		// query.
		LocalDateTime lStart = LocalDateTime.ofInstant(dStart.toInstant(), ZoneId.systemDefault());
		LocalDateTime lEnd = LocalDateTime.ofInstant(dEnd.toInstant(), ZoneId.systemDefault());
		
		List<TtMessage> msgList = lds.getChatHisDataList(lStart, lEnd, iPageIndex, pageSize, strSearchNickName, strSearchMsgContent);
		
		DefaultStyledDocument doc = this.dsdViewLog;
		
		// Clears earlier results so each search replaces the view instead of adding to it.
		if (doc.getLength() > 0) {
			doc.remove(0, doc.getLength());
		}

		IpMsgProtocolSrv imps = new IpMsgProtocolSrv();
		// The header line is built without live status; only stored message data and the matched
		// friend are passed.
		boolean bShowRealtimeStatus = false;
		
		AppConfigData acd = GlobalVars.gLocalDataSrv.getAppConfigData();
		PcNodeWithRuntimeInfo[] friendPcArr = GlobalVars.gFriendListNotIncludeStranger;
		
		for (TtMessage ttm : msgList) {
			boolean bIsReceivedData = new MessageSrv().isReceive(ttm.direction);

			StringBuffer sbMsgInfo = new StringBuffer();
			
			PcNodeWithRuntimeInfo pn = null;
			
			// Linear search of the friend list by UUID. If no friend matches, pn stays null and
			// getMsgInfoForSearchLog receives null.
			for (PcNodeWithRuntimeInfo f : friendPcArr) {
				if (StringUtils.equals(ttm.friendUuid, f.nodeUuid)) {
					pn = f;
					break;
				}
			}

			//get msg info
			imps.getMsgInfoForSearchLog(ttm, sbMsgInfo, bShowRealtimeStatus, pn);

			SimpleAttributeSet sas = new SimpleAttributeSet();
			Color backC, foreC;
			// Received messages use the peer colours and sent ones use the user's own colours, for
			// both the header line and the content line.
			if (bIsReceivedData) {
				backC = acd.chatOfPeerInfoBackground;
				foreC = acd.chatOfPeerInfoForeground;
			} else {
				backC = acd.chatOfMyInfoBackground;
				foreC = acd.chatOfMyInfoForeground;
			}
			
			StyleConstants.setBackground(sas, backC);
			StyleConstants.setForeground(sas, foreC);
			// Each insert goes at the current end of the document, so messages keep the order of
			// msgList.
			doc.insertString(doc.getLength(), sbMsgInfo.toString() + "\n", sas);

			//get Msg Content
			String strMsgContent = ttm.msgContent;

			SimpleAttributeSet sas1 = new SimpleAttributeSet();
			Color backC1, foreC1;
			if (bIsReceivedData) {
				backC1 = acd.chatOfPeerMsgBackground;
				foreC1 = acd.chatOfPeerMsgForeground;
			} else {
				backC1 = acd.chatOfMyMsgBackground;
				foreC1 = acd.chatOfMyMsgForeground;
			}
			
			StyleConstants.setBackground(sas1, backC1);
			StyleConstants.setForeground(sas1, foreC1);
			doc.insertString(doc.getLength(), strMsgContent + "\n", sas1);

		}

	}
}
