package com.daltevo.ipchat.gui.pc.ui;

import static org.junit.Assert.fail;

import com.daltevo.ipchat.gui.pc.AppMain;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;

import org.apache.commons.io.FileUtils;

/**
 * Test helper: writes ./data (the surefire working directory is target/run) from the shipped
 * data/app.json, starts AppMain as a user does, and reads the Swing tree on the event thread.
 */
class AppRun {

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A fresh data dir whose app.json listens on port and whose friends.json holds friendsJson. */
	static File writeData(int port, String friendsJson) throws Exception {
		File dataDir = new File("data");
		FileUtils.deleteDirectory(dataDir);
		dataDir.mkdirs();
		new File("log").mkdirs();
		File shipped = new File(System.getProperty("basedir"), "../data/app.json");
		String appJson = new String(Files.readAllBytes(shipped.toPath()), StandardCharsets.UTF_8)
				.replace("\"2425\"", "\"" + port + "\"");
		Files.write(new File(dataDir, "app.json").toPath(), appJson.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dataDir, "friends.json").toPath(), friendsJson.getBytes(StandardCharsets.UTF_8));
		return dataDir;
	}

	static MainFrame start() throws Exception {
		AppMain.main(new String[0]);
		return waitFor(() -> AppMain.gMainFrame != null && AppMain.gMainFrame.isVisible() ? AppMain.gMainFrame : null);
	}

	/** Polls for up to 20 s until the value computed on the event thread is non-null. */
	static <T> T waitFor(Callable<T> onEdt) throws Exception {
		for (int i = 0; i < 100; i++) {
			T v = onEdt(onEdt);
			if (v != null) {
				return v;
			}
			Thread.sleep(200);
		}
		fail("timed out");
		return null;
	}

	static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Exception> err = new AtomicReference<>();
		EventQueue.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception e) {
				err.set(e);
			}
		});
		if (err.get() != null) {
			throw err.get();
		}
		return r.get();
	}

	static JButton button(Container root, String text) {
		return find(root, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}
}
