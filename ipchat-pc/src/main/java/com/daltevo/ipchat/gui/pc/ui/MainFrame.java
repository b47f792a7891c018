/*
 * Main window holding one tabbed pane with five tabs, whose panel classes are listed in
 * getTabClassMap. Each tab starts as a plain JPanel placeholder. When a tab is selected,
 * tabbedPaneActiveTabChanged maps its title back to its key, builds the real panel by reflection,
 * swaps it in and remembers it in tabPanelMap. The timed refresh from UpdateUiRunnable arrives
 * through onTimerUpdateUiIfNeed and reaches the chat panel only after that tab has been loaded.
 */
package com.daltevo.ipchat.gui.pc.ui;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.srv.LocaleSrv;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainFrame extends JFrame {

    private JPanel contentPane;
    
    JTabbedPane tabbedPane;
    
    private static final String TAB_KEY_CHAT = "chat";
    private static final String TAB_KEY_FRIEND_LIST = "friend_list";
    private static final String TAB_KEY_SETTINGS = "settings";
    private static final String TAB_KEY_LOG_VIEWER = "log_viewer";
    private static final String TAB_KEY_VERSION = "version";
    
    // 这几个在tab切换时加载及复用
    Map<String, JPanel> tabPanelMap = new HashMap<>();
    /**
     * Create the frame.
     */
    public MainFrame() {
        Logger log = LoggerFactory.getLogger(MainFrame.class);
        log.info("MainFrame constructor begin:");
        LocaleSrv ls = GlobalVars.gLocaleSrv;
        final Font font;
        String fontName;
        int iFontSize;
        String strFontSize;

        fontName = ls.getLangStr("ui.pc.font_name");
        strFontSize = ls.getLangStr("ui.pc.font_size");
        // Font name and size come from the language strings; a non-numeric size makes parseInt
        // throw, which aborts construction, and AppMain.startPcClient then only logs the error and
        // leaves gMainFrame null.
        iFontSize = Integer.parseInt(strFontSize);
        font = new Font(fontName, Font.PLAIN, iFontSize);
        setFont(font);
        
        String title = ls.getLangStr("ui.pc.main_frame.title");
        setTitle(title);
        tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        // DISPOSE_ON_CLOSE hides and releases the window without exiting the JVM; AppMain detects
        // the close by polling isVisible and then runs its shutdown sequence.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // The size is set first, so setLocationRelativeTo(null) can then centre the 900x680 window
        // on the screen.
        setBounds(0, 0, 900, 680);
        setLocationRelativeTo(null);
        contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        contentPane.setLayout(new GridLayout(0, 1, 0, 0));
        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                log.info("stateChanged begin");
                tabbedPaneActiveTabChanged(tabbedPane);
                log.info("stateChanged end");
            }
            
        });
        
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        contentPane.add(tabbedPane);
        
        Map< String, Class<? extends JPanel> > panelMap = getTabClassMap();
        // Tabs are added in the map's insertion order, so each tab's index follows the order in
        // getTabClassMap.
        for( Map.Entry<String, Class<? extends JPanel>> e : panelMap.entrySet() ) {
            String key = e.getKey();
            // 先放一个空的占位Panel，首次选中该tab时再加载实际的Panel
            JPanel panel = new JPanel();
            panel.setBackground(Color.red);
            String tabTitle = getTabTitle(key);
            tabbedPane.addTab(tabTitle, panel);
        }

        log.info("MainFrame constructor end");
    }

    private String getTabTitle(String key) {
        LocaleSrv ls = GlobalVars.gLocaleSrv;
        // Titles are looked up as ui.pc.panel.<key>.title, e.g. ui.pc.panel.chat.title; a missing
        // translation falls back to the key itself.
        String tabTitle = ls.getLangStr("ui.pc.panel."+key+".title");
        if( StringUtils.isEmpty(tabTitle) ) // 没有获得，则使用原key来作为标题
            tabTitle = key;
        return tabTitle;
    }
    
    private String getTabKey(String title) {
        Map< String, Class<? extends JPanel> > panelMap = getTabClassMap();
        // A title is turned back into a key by recomputing every title; if two keys share a title,
        // the first in map order wins, and an unmatched title gives null.
        for( String key : panelMap.keySet() ) {
            String title0 = getTabTitle(key);
            if( StringUtils.equals(title0, title) )
                return key;
        }
        return null;
    }
    
    public Map< String, Class<? extends JPanel> > getTabClassMap() {
        // A new LinkedHashMap is built on every call, so the tab order is fixed and no caller can
        // change a shared copy.
        Map< String, Class<? extends JPanel> > map = new LinkedHashMap<>();
        map.put(TAB_KEY_CHAT, PanelChat.class);
        map.put(TAB_KEY_FRIEND_LIST, PanelFriendList.class);
        map.put(TAB_KEY_SETTINGS, PanelSettings.class);
        map.put(TAB_KEY_LOG_VIEWER, PanelLogViewer.class);
        map.put(TAB_KEY_VERSION, PanelVersion.class);
        return map;
    }
    
    private void tabbedPaneActiveTabChanged(JTabbedPane tabbedPane) {
        Logger log = LoggerFactory.getLogger(MainFrame.class);
        log.info("fun tabbedPaneActiveTabChanged begin:");
        if( !tabbedPane.isVisible() )
            return;
        int idx = tabbedPane.getSelectedIndex();
        Component comp = tabbedPane.getSelectedComponent();
        String tabTitle = tabbedPane.getTitleAt(idx);
        String key = getTabKey(tabTitle);
        log.info("idx:" + idx + ",key:" + key);
        
        try {
            // 第一次初始化空Panel时，替换为实际的Panel
            if( comp != null && comp instanceof JPanel && comp.getClass().equals(JPanel.class) ) {
                JPanel pEmtpy = (JPanel)comp;
                pEmtpy.setBackground(Color.blue);
                log.info("begin load panel");
                Map< String, Class<? extends JPanel> > panelMap = getTabClassMap();
                Class<? extends JPanel> panelClass = panelMap.get(key);
                JPanel pReal = panelClass.newInstance();
                tabbedPane.setComponentAt(idx, pReal);

                tabPanelMap.put(key, pReal);
                log.info("end load panel");
            }
            // 切换到聊天tab时重新渲染好友表格
            if( comp instanceof PanelChat ) {
                log.info("reload friend data begin...");
                PanelChat pc = (PanelChat)comp;
                pc.notifyAfterTableDataChanged();
                GlobalVars.gTimePaintFriendListAtChatTab = LocalDateTime.now();
                log.info("reload friend data end");
            }
        }
        catch(Exception e) {
            log.error(e.getMessage(), e);
            
            // Any failure while loading or refreshing a tab is logged and shown in a dialog over
            // this frame; if loading failed, the placeholder stays in the tab, now blue.
            String infoMessage = e.getMessage();
            String titleBar = "error on tab switch";
            // 显示在父容器上面
            JOptionPane.showMessageDialog(this, infoMessage, titleBar, JOptionPane.INFORMATION_MESSAGE );
        }
        
        log.info("fun tabbedPaneActiveTabChanged begin:");
    }
    
    private PanelChat getPanelChat() {
        // Returns null until the chat tab has been selected once, because tabPanelMap is filled
        // only by tabbedPaneActiveTabChanged.
        return (PanelChat)tabPanelMap.get(TAB_KEY_CHAT);
    }
    
    public void onTimerUpdateUiIfNeed() {
        PanelChat pc = getPanelChat();
        if(pc != null){
            pc.onTimerUpdateUiIfNeed();
        }
    }

}
