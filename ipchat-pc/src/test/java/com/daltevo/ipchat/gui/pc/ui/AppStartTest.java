/*
 * Starts the program on a free port with an empty friend list, then reads the window title and
 * each tab title on the event thread. It then gathers the texts of every label, button and table
 * header and fails on any text that still looks like a raw resource key, unless that text is
 * itself a config key. Last, it tries to open the port over TCP and over UDP, and a BindException
 * on each shows the program holds both.
 */
package com.daltevo.ipchat.gui.pc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daltevo.ipchat.env.GlobalVars;

import java.awt.Component;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.Test;

/**
 * The program starts with its strings and default settings, and listens on the port from
 * app.json.
 */
public class AppStartTest {

	/**
	 * Finds a word ui or db followed by a dot, a lowercase segment and another dot, as in
	 * ui.pc.font_size; the leading word boundary keeps gui.x. from matching.
	 */
	private static final Pattern RAW_KEY = Pattern.compile("\\b(ui|db)\\.[a-z_]+\\.");

	@Test
	public void opensAllTabsWithStringsAndBindsTheConfiguredPort() throws Exception {
		int port = AppRun.freePort();
		AppRun.writeData(port, "[]");
		MainFrame frame = AppRun.start();

		List<String> texts = AppRun.onEdt(() -> {
			List<String> all = new ArrayList<>();
			all.add(frame.getTitle());
			JTabbedPane tabs = AppRun.find(frame.getContentPane(), JTabbedPane.class).get(0);
			for (int i = 0; i < tabs.getTabCount(); i++) {
				// Selecting each tab in turn shows it and gives its panel a first layout, which
				// the later text scan relies on.
				tabs.setSelectedIndex(i);
				all.add(tabs.getTitleAt(i));
			}
			frame.validate();
			return all;
		});
		assertEquals("[IP Chat, Chat, Friend list, Settings, Log viewer, Version]", texts.toString());

		// panels that label themselves on their first layout have had it by now
		Thread.sleep(500);
		Set<String> configKeys = GlobalVars.gLocalDataSrv.getAppConfigData().dataMap.keySet();
		AppRun.onEdt(() -> {
			for (Component c : AppRun.find(frame.getContentPane(), Component.class)) {
				if (c instanceof JLabel) {
					texts.add(((JLabel) c).getText());
				} else if (c instanceof AbstractButton) {
					texts.add(((AbstractButton) c).getText());
				} else if (c instanceof JTable) {
					JTable t = (JTable) c;
					for (int i = 0; i < t.getColumnCount(); i++) {
						texts.add(t.getColumnName(i));
					}
				}
			}
			return null;
		});
		// The size floor keeps a scan that found almost nothing from passing the key check with
		// nothing to check.
		assertTrue(texts.size() > 40);
		for (String text : texts) {
			// the settings tab shows each config key beside its description on purpose
			if (text != null && !configKeys.contains(text) && RAW_KEY.matcher(text).find()) {
				fail("string missing for " + text);
			}
		}

		// The bind must fail: if this ServerSocket opens, nothing was listening on the configured
		// TCP port.
		try (ServerSocket tcp = new ServerSocket(port)) {
			fail("TCP port " + port + " is not bound");
		} catch (BindException expected) {
		}
		try (DatagramSocket udp = new DatagramSocket(port)) {
			fail("UDP port " + port + " is not bound");
		} catch (BindException expected) {
		}
	}
}
