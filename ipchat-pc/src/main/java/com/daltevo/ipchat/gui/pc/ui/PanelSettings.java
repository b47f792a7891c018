/*
 * Lists every application setting as an editable grid inside a vertically scrolling pane. The rows
 * are built once, in the constructor. showKeyValSets flattens AppConfigData into key/value strings
 * and adds one row per entry: localized description, value field, save button and raw key. A save
 * button's doSave reloads the current config into a map and overwrites only that row's key. It
 * then writes the map back into the config object, its typed fields and its dataMap, and persists
 * it.
 */
package com.daltevo.ipchat.gui.pc.ui;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.srv.LocalDataSrv;
import com.daltevo.ipchat.srv.LocaleSrv;
import com.daltevo.ipchat.vo.AppConfigData;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelSettings extends JPanel {

	/**
	 * Create the panel.
	 */
	public PanelSettings() {
		// A one-row GridLayout makes the single scroll pane fill the whole panel.
		setLayout(new GridLayout(1, 0, 0, 0));
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		add(scrollPane);
		
		JPanel panelInScrollPane = new JPanel();
		
		showKeyValSets(panelInScrollPane);
		
		scrollPane.setViewportView(panelInScrollPane);
	}

	private void showKeyValSets(JPanel panel) {
		Logger log = LoggerFactory.getLogger(PanelSettings.class);
		
		LocalDataSrv lds = GlobalVars.gLocalDataSrv;
		LocaleSrv ls = GlobalVars.gLocaleSrv;
		AppConfigData acd = lds.getAppConfigData();
		
		// LinkedHashMap keeps the order in which fillMap inserts entries, so the rows follow that
		// order.
		Map<String, String> m = new LinkedHashMap<String, String>();
		lds.fillMap(acd, m);
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0 };
		// One grid row for the header plus one per setting. Example: 12 settings give 13 rows.
		gridBagLayout.rowHeights = new int[m.size() + 1];
		gridBagLayout.columnWeights = new double[] { 0.333, 0.333, 0.333,  };
		
		panel.setLayout(gridBagLayout);

		JLabel lblTitleDesc = new JLabel(ls.getLangStr("ui.pc.panel.settings.column.title.desc"));
		addToPanelWithGridBag(panel, lblTitleDesc, 0, 0, gridBagLayout);

		JLabel lblTitleValue = new JLabel(ls.getLangStr("ui.pc.panel.settings.column.title.value"));
		addToPanelWithGridBag(panel, lblTitleValue, 1, 0, gridBagLayout);

		JLabel lblTitleKey = new JLabel(ls.getLangStr("ui.pc.panel.settings.column.title.key"));
		// Column 2 has no header because it holds only the save buttons.
		addToPanelWithGridBag(panel, lblTitleKey, 3, 0, gridBagLayout);
		
		int row = 0;
		for (Iterator<Entry<String, String>> iter = m.entrySet().iterator(); iter.hasNext();) {
			Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String val = entry.getValue();

			// Incremented before use, so the first setting lands in row 1, below the header in row
			// 0.
			row++;
			String strDesc = ls.getLangStr(ls.getLangStr("ui.pc.panel.settings.cfg." + key));
			
			JLabel lblDesc = new JLabel(strDesc);
			addToPanelWithGridBag(panel, lblDesc, 0, row, gridBagLayout);
			
			JTextField textField = new JTextField();
			textField.setText(val);
			textField.setColumns(10);
			addToPanelWithGridBag(panel, textField, 1, row, gridBagLayout);
			
			JButton btnSave = new JButton(ls.getLangStr("ui.pc.panel.settings.btn_save"));
			// Each listener keeps its own row's key, field and button. The field text is read when
			// the button is clicked, not when the row is built.
			btnSave.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doSave(key, textField.getText(), btnSave);
				}
			});
			addToPanelWithGridBag(panel, btnSave,  2,  row,  gridBagLayout);
			
			JLabel lblKey = new JLabel(key);
			addToPanelWithGridBag(panel, lblKey, 3, row, gridBagLayout);
		}
	}
	
	/**
	 * Places one component in a single cell at column x, row y, stretched to fill the cell in both
	 * directions.
	 */
	private void addToPanelWithGridBag(JPanel panel, JComponent jc, final int x, final int y, GridBagLayout gridBagLayout) {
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
	 * Saves one setting. The button stays disabled while the save runs and is enabled again in the
	 * finally block, even when the save fails.
	 */
	protected void doSave(String key, String val, JButton btnSave) {
		Logger log = LoggerFactory.getLogger(PanelSettings.class);
		
		log.info("doSave begin, key:" + key + ",val:" + val);
		
		try {
			btnSave.setEnabled(false);

			LocalDataSrv lds = GlobalVars.gLocalDataSrv;
			AppConfigData acd = lds.getAppConfigData();
			
			// Every value except the clicked key comes from the current config object, so edits
			// typed in other rows' fields are not saved by this click.
			Map<String, String> m = new HashMap<String, String>();
			lds.fillMap(acd, m);
			
			m.put(key, val);
			
			lds.fillData(m, acd);
			acd.dataMap = m;
			
			lds.saveAppConfigData(acd);
		} catch (Exception err) {
			log.error(err.getMessage(), err);
			GlobalVars.gBackgroundThreadErrorInfo.time = LocalDateTime.now();
			GlobalVars.gBackgroundThreadErrorInfo.info = err.getMessage();
		} finally {
			btnSave.setEnabled(true);
		}

		log.info("doSave end, key:" + key + ",val:" + val);
	}
}
