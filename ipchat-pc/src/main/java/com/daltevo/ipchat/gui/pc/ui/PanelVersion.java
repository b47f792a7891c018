package com.daltevo.ipchat.gui.pc.ui;

import com.daltevo.ipchat.AppConsts;
import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.srv.LocaleSrv;

import java.awt.Desktop;
import java.awt.GridLayout;
import java.time.LocalDateTime;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelVersion extends JPanel {

	/**
	 * Create the panel.
	 */
	public PanelVersion() {
		Logger log = LoggerFactory.getLogger(PanelVersion.class);
		
		log.info("PanelVersion constructor begin...");
		
		setLayout(new GridLayout(1, 0, 0, 0));
		
		JScrollPane scrollPane = new JScrollPane();
		add(scrollPane);
		
		JEditorPane txtVersion = new JEditorPane();
		// The HTML editor kit renders the br and a tags and turns the anchors into clickable
		// hyperlinks.
		txtVersion.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
		// The HTML kit only raises link events when the pane is not editable, so this setting is
		// what makes the links work.
		txtVersion.setEditable(false);
		
		LocaleSrv ls = GlobalVars.gLocaleSrv;
		String copyRight = ls.getLangStr("ui.pc.panel.version.copy_right");
		
		txtVersion.setText("zg-ipchat v" + AppConsts.APP_VERSION
				+"<br />Copyright\u00a9 2007-2022 " + copyRight
				+"<br><a href='https://www.vendor.example/'>https://www.vendor.example/</a> "
				+"<br><a href='https://www.vendor.example/product_ipchat.htm'>https://www.vendor.example/product_ipchat.htm</a> "
				);
		txtVersion.addHyperlinkListener(new HyperlinkListener() {
			
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				log.info("hyperlinkUpdate begin");
				// Only clicks act; hover enter and exit events fall through and are just logged.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					if (Desktop.isDesktopSupported()) {
						log.info("begin open default browser");
						try {
							// e.getURL() comes from the anchor's href, converted to a URI for
							// Desktop.browse.
							Desktop.getDesktop().browse(e.getURL().toURI());
						} catch (Exception err) {
							log.error(err.getMessage(), err);
							GlobalVars.gBackgroundThreadErrorInfo.time = LocalDateTime.now();
							GlobalVars.gBackgroundThreadErrorInfo.info = err.getMessage();
						}
						log.info("end open default browser");
					} else {
						log.warn("not Desktop.isDesktopSupported()");
					}
				}
				log.info("hyperlinkUpdate end");
			}
		});
		scrollPane.setColumnHeaderView(txtVersion);
	}

}
