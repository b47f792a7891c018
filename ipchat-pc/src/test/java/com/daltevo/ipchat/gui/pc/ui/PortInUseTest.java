package com.daltevo.ipchat.gui.pc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.daltevo.ipchat.gui.pc.AppMain;

import java.awt.Window;
import java.net.DatagramSocket;
import java.net.ServerSocket;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * Start, error path: a second copy on a port already taken says so and opens no main frame.
 */
public class PortInUseTest {

	@Test
	public void takenPortShowsTheErrorAndReleasesTheOtherSocket() throws Exception {
		int port = AppRun.freePort();
		AppRun.writeData(port, "[]");
		try (ServerSocket firstCopy = new ServerSocket(port)) {
			AppMain.main(new String[0]);
			JOptionPane pane = AppRun.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						return AppRun.find(((JDialog) w).getContentPane(), JOptionPane.class).get(0);
					}
				}
				return null;
			});
			assertEquals("tcp port " + port + " already in used", pane.getMessage());
			AppRun.onEdt(() -> {
				AppRun.find(pane, JButton.class).get(0).doClick();
				return null;
			});
		}
		// the start returns and closes the UDP acceptor it had bound
		AppRun.waitFor(() -> {
			try (DatagramSocket udp = new DatagramSocket(port)) {
				return true;
			} catch (Exception stillBound) {
				return null;
			}
		});
		assertNull(AppMain.gMainFrame);
	}
}
