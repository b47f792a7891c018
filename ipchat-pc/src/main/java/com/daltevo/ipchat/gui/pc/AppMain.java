/*
 * Starts the desktop chat program: main prepares the log and data directories, applies the
 * configured UI locale, initialises GlobalVars and hands the rest to a separate thread running
 * funThreadRunnerMain. That thread opens the ChatServer, shows MainFrame on the Swing event
 * thread, starts the background and UI-update threads, announces this host online, then polls
 * until the frame is hidden. Shutdown runs in a fixed order: offline announcement, a short pause,
 * stop flag, thread interrupts, closing leftover UDP client sessions, and last the server itself.
 * The threads share state through the static fields here and in GlobalVars.
 */
package com.daltevo.ipchat.gui.pc;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.gui.pc.thread.UpdateUiRunnable;
import com.daltevo.ipchat.gui.pc.ui.MainFrame;
import com.daltevo.ipchat.net.protocol.ipmsg.client.ChatClient;
import com.daltevo.ipchat.net.protocol.ipmsg.server.ChatServer;
import com.daltevo.ipchat.net.protocol.ipmsg.srv.IpMsgSendSrv;
import com.daltevo.ipchat.srv.LocalDataFileSrv;
import com.daltevo.ipchat.srv.LocalDataSrv;
import com.daltevo.ipchat.thread.BackgroundThreadRunnable;
import com.daltevo.ipchat.vo.AppConfigData;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppMain
{
    /**
     * Written on the Swing event thread once the frame is visible, and read from other threads:
     * funThreadRunnerMain polls it and UpdateUiRunnable uses it; it stays null if building the
     * frame throws.
     */
    public static MainFrame gMainFrame;
    
    // 主要启动工作在Thread中启动，
    private static Thread gThreadBackground;
    /**
     * Like gThreadBackground, assigned in startThreads and then interrupted, awaited and set back
     * to null in stopThreads.
     */
    private static Thread gThreadUpdateUi;
    /**
     * Runs funThreadRunnerMain; main returns right after starting it, so the whole startup and
     * shutdown sequence runs on this thread.
     */
    private static Thread gThreadMain;

    public static void main(String[] args) {
        // The log directory is created and exported as IPCHAT_DIR before the first LoggerFactory
        // call, so a logging setup initialised by that call can already resolve it.
        File logDir = LocalDataFileSrv.createWritableDir("log");
        System.setProperty("IPCHAT_DIR", logDir.getAbsolutePath());
        Logger log = LoggerFactory.getLogger(AppMain.class);
        log.info("main begin");
        try
        {
            File dataDir = LocalDataFileSrv.createWritableDir("data");
            log.info("curDataDir.getAbsolutePath():" + dataDir.getAbsolutePath()
                    + ",curDataDir.canWrite():" + dataDir.canWrite());
            LocalDataSrv lds = new LocalDataFileSrv(dataDir);
            try {
                // 从配置文件中读取语言设置，设置到Locale.setDefault中
                String strUiLocale = lds.getAppConfigData().dataMap.get(LocalDataSrv.APP_CONFIG_KEY_UI_LOCALE);
                if( StringUtils.isNotEmpty(strUiLocale) ) {
                    Locale lc = Locale.forLanguageTag(strUiLocale);
                    Locale.setDefault(lc);
                }
            }
            catch (Exception err) {
                log.error(err.getMessage(), err);
            }
            // Later code reaches configuration through GlobalVars.gLocalDataSrv, so this init must
            // come before the main thread is started.
            GlobalVars.init(lds);
            
            log.info("call funThreadRunnerMain.start() begin");
            gThreadMain = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // start chat server,will exit at the main frame exit 
                        funThreadRunnerMain();
                    }
                    catch (Exception err) {
                        log.error(err.getMessage(), err);
                    }
                }
            });
            gThreadMain.start();
            log.info("call funThreadRunnerMain.start() end");
        }
        catch(Exception err) {
            // Setup failures are logged and shown in a dialog; the exception class name replaces
            // an empty message so the dialog is never blank.
            String msg = err.getMessage();
            if( StringUtils.isEmpty(msg) )
                msg = err.getClass().getName();
            log.error(msg, err);
            String titleBar = "waring,start failed,got runtime exception:" + msg;
            JOptionPane.showMessageDialog(null, msg, "InfoBox: " + titleBar, JOptionPane.INFORMATION_MESSAGE );
        }
        log.info("main end");
    }

    /**
     * Starts the two worker threads and records them so stopThreads can interrupt and await them;
     * the background thread is given the ChatClient it works with.
     */
    private static void startThreads() {
        Logger log = LoggerFactory.getLogger(AppMain.class);
        log.info("startThreads begin");
        // 后台工作线程
        ChatClient clientSrv = new ChatClient();
        Thread threadBackground = new BackgroundThreadRunnable(clientSrv);
        threadBackground.start();
        gThreadBackground = threadBackground;
        
        // 处理UI更新任务
        Thread threadUpdateUi = new UpdateUiRunnable();
        threadUpdateUi.start();
        gThreadUpdateUi = threadUpdateUi;
        log.info("startThreads end");
    }
    
    /**
     * 停止工作相关线程，最多等待约8秒让线程结束。
     */
    private static void stopThreads() throws InterruptedException {
        Logger log = LoggerFactory.getLogger(AppMain.class);
        log.info("stopThreads begin");
        if( gThreadBackground != null )
            gThreadBackground.interrupt();
        if( gThreadUpdateUi != null )
            gThreadUpdateUi.interrupt();
        log.info("wait thread to stop");
        // Polls every 100 ms for at most 80 rounds and leaves early once both threads are dead or
        // were never started; the fields are cleared afterwards either way, so a thread still
        // alive at the timeout is no longer referenced here.
        for( int i=0; i<80; i++ ) {
            Thread.sleep(100);
            // 查询线程是否死亡，如果死亡则直接跳出循环；或者超时也跳出循环。
            if( (gThreadBackground==null || !gThreadBackground.isAlive())
                    && (gThreadUpdateUi==null || !gThreadUpdateUi.isAlive()) ) {
                log.info("threads has stopped");
                break;
            }
        }
        gThreadBackground = null;
        gThreadUpdateUi = null;
        log.info("stopThreads end");
    }

    private static void startPcClient() {
        Logger log = LoggerFactory.getLogger(AppMain.class);
        log.info("start MainFrame...");
        // The frame is built on the Swing event thread; gMainFrame is assigned only after
        // setVisible, so the wait loop in funThreadRunnerMain sees it only once it is shown. An
        // exception is logged and leaves gMainFrame null.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                log.info("run begin");
                try {
                    log.info("create MainFrame...");
                    MainFrame frame = new MainFrame();
                    frame.setVisible(true);
                    gMainFrame = frame;
                    log.info("after show MainFrame...");
                }
                catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                log.info("run end");
            }
        });
        log.info("end show MainFrame...");
    }
    
    /**
     * 启动服务及界面，等待主窗口关闭后停止各线程
     */
    private static void funThreadRunnerMain() throws InterruptedException, IOException {
        Logger log = LoggerFactory.getLogger(AppMain.class);
        log.info("funThreadRunnerMain begin");
        AppConfigData acd = GlobalVars.gLocalDataSrv.getAppConfigData();
        int udpListenPort = acd.iListenPort;
        IpMsgSendSrv ims = new IpMsgSendSrv();
        log.info("start ChatServer...");
        MutableBoolean hStartUdpServer = new MutableBoolean(false);
        MutableBoolean hStartTcpServer = new MutableBoolean(false);
        List<IOException> runtimeExceptionList = new LinkedList<>();
        // ChatServer reports start-up IOExceptions through runtimeExceptionList rather than
        // throwing; try-with-resources closes it on every exit, including the early return below.
        try( ChatServer cs = new ChatServer(udpListenPort, hStartUdpServer, hStartTcpServer, runtimeExceptionList);) {
            log.info("begin call startPcClient()....");
            if( !runtimeExceptionList.isEmpty() ) {
                // Only the first error is shown, since the loop breaks after one dialog; the
                // method then returns without starting the UI or the worker threads.
                for( IOException ioException : runtimeExceptionList ) {
                    // 显示给用户看
                    String infoMessage = ioException.getMessage();
                    String titleBar = "waring,start failed";
                    JOptionPane.showMessageDialog(null, infoMessage, "InfoBox: " + titleBar, JOptionPane.INFORMATION_MESSAGE );
                    break;
                }
                return;
            }
        
            // The frame is queued first, then the workers are started, and only then is the online
            // message broadcast.
            startPcClient();
            log.info("begin call startThreads()....");
            startThreads();
            log.info("call ims.sendOnlineMsgToAll()");
            ims.sendOnlineMsgToAll();
            
            MainFrame mf = null;
            log.info("wait the main frame to show");
            // Waits in 200 ms steps for the task queued by startPcClient to publish a visible
            // frame; the frame uses DISPOSE_ON_CLOSE, after which isVisible turns false and the
            // second loop ends.
            while(true){
                mf = gMainFrame;
                if (mf != null && mf.isVisible()) {
                    break;
                }
                Thread.sleep(200);
                log.info("main frame not show,just wait");
            }
            log.info("wait the main frame to close");
            while(mf != null && mf.isVisible()){
                Thread.sleep(500);
                log.debug("still running");
            }
            
            log.info("detect main frame closed");
            
            log.info("begin call sendOfflineMsg");
            ims.sendOfflineMsgToAll();
            log.info("wait for offline msg to be sent");
            // The 1.5 s pause gives the offline broadcast time to go out before the stop flag and
            // interrupts below take the workers down.
            Thread.sleep(1500);
            
            log.info("begin call stopThreads()....");
            // 通知各线程停止运行
            GlobalVars.gStopRunningFlag = true;
            stopThreads();
            log.info("begin close un-finished client");
            // 手动关闭尚未关闭的udp client connector
            Object[] ucArr = GlobalVars.gIoSessionListOfUdpClientConnector.toArray();
            for( Object oic : ucArr ) {
                IoSession session = (IoSession)oic;
                if( !session.isClosing() ) {
                    log.info("manual close udp client connector:" + session);
                    session.closeNow();
                }
            }
            
            log.info("will exit chat server...");
        }
        log.info("funThreadRunnerMain end");
    }

}
