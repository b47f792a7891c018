/*
 * Builds the friend list and settings panels on their own, without starting the program, after
 * GlobalVars.init on a freshly written data directory. Each action is checked by reading
 * friends.json or app.json back through a new LocalDataFileSrv. The friend test also checks
 * GlobalVars.gFriendListNotIncludeStranger, so the file and the in-memory list must agree. The
 * settings test saves two rows and reads them back as a new start would.
 */
package com.daltevo.ipchat.gui.pc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.vo.PcNode;
import com.daltevo.ipchat.srv.LocalDataFileSrv;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Friend list edits land in friends.json, a settings row lands in app.json.
 */
public class FriendListAndSettingsTest {

	@Test
	public void createUpdateDeleteFriendAndRejectBadPort() throws Exception {
		File dataDir = AppRun.writeData(AppRun.freePort(), "[]");
		GlobalVars.init(new LocalDataFileSrv(dataDir));
		PanelFriendList panel = new PanelFriendList();
		JFrame frame = new JFrame();
		frame.add(panel);
		// pack lays out the frame so that row fields get real sizes for the later width check.
		frame.pack();

		// The first four text fields are the new-friend inputs in the order ip, memo, port,
		// protocol.
		List<JTextField> row = AppRun.find(panel, JTextField.class);
		row.get(0).setText("127.0.0.2");
		row.get(1).setText("bob");
		row.get(2).setText("x25");
		AppRun.button(panel, "Create").doClick();
		// A port of x25 is not a number, so Create must save nothing.
		assertEquals(0, new LocalDataFileSrv(dataDir).getFriendList(PcNode.class).length);

		row.get(2).setText("2426");
		row.get(3).setText("tcp");
		AppRun.button(panel, "Create").doClick();
		assertEquals(1, GlobalVars.gFriendListNotIncludeStranger.length);
		assertEquals("tcp", GlobalVars.gFriendListNotIncludeStranger[0].dataMap.get("socket_protocol.non_file"));

		// After Create, the first fields found belong to the saved friend's row, which Update then
		// edits.
		List<JTextField> saved = AppRun.find(panel, JTextField.class);
		// the new friend's row is laid out at once, without a tab switch
		assertTrue(saved.get(0).getWidth() > 0 && saved.get(0).getHeight() > 0);
		saved.get(1).setText("bob at home");
		saved.get(2).setText("2427");
		AppRun.button(panel, "Update").doClick();
		PcNode[] read = new LocalDataFileSrv(dataDir).getFriendList(PcNode.class);
		assertEquals("bob at home", read[0].memo);
		assertEquals(2427, read[0].socketAddrPort);

		AppRun.button(panel, "Delete").doClick();
		assertEquals(0, new LocalDataFileSrv(dataDir).getFriendList(PcNode.class).length);
		assertEquals(0, GlobalVars.gFriendListNotIncludeStranger.length);
	}

	@Test
	public void settingsRowSaveIsReadBackOnNextStart() throws Exception {
		File dataDir = AppRun.writeData(AppRun.freePort(), "[]");
		GlobalVars.init(new LocalDataFileSrv(dataDir));
		PanelSettings panel = new PanelSettings();
		// doSave takes the key, the new value and the button that was clicked.
		panel.doSave("ui.pc.font_size", "22", new JButton());
		panel.doSave("nick_name", "Ann", new JButton());

		LocalDataFileSrv next = new LocalDataFileSrv(dataDir);
		assertEquals("22", next.getAppConfigData().dataMap.get("ui.pc.font_size"));
		assertEquals("Ann", next.getAppConfigData().nickName);
		// Keys not saved keep their shipped value, so a save rewrites only its own row.
		assertEquals("GBK", next.getAppConfigData().dataMap.get("socket.text_msg.default_encoding"));
	}
}
