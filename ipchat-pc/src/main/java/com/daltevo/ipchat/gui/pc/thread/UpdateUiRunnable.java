/*
 * Worker thread whose runImpl schedules the main frame's timed refresh on the Swing event thread
 * instead of touching Swing components from this thread. When AppMain.gMainFrame is still null,
 * nothing is queued. Errors thrown inside the queued task go to gBackgroundThreadErrorInfo and
 * errors while scheduling go to gUiErrorInfo, each with the time and message.
 */
package com.daltevo.ipchat.gui.pc.thread;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.gui.pc.AppMain;
import com.daltevo.ipchat.gui.pc.ui.MainFrame;
import com.daltevo.ipchat.thread.BaseThread;

import java.awt.EventQueue;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 后台线程，定时通过EventQueue更新UI；
 * 出错时记录错误信息.
 */
public class UpdateUiRunnable extends BaseThread
{

    protected void runImpl() throws Exception {
        Logger log = LoggerFactory.getLogger(UpdateUiRunnable.class);
        log.debug("runImpl begin");
        // 更新界面数据
        updateUi();
        log.debug("runImpl end");
    }
    
    /**
     * 来更新UI
     */
    private void updateUi() {
        Logger log = LoggerFactory.getLogger(UpdateUiRunnable.class);
        log.debug("updateUi begin");
        try {
            // The frame is read once into a local, so the queued task calls the same frame that
            // passed the null check even if the static field changes before the task runs.
            MainFrame mf = AppMain.gMainFrame;
            if (mf != null) {
                // 界面更新交给EventQueue执行
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mf.onTimerUpdateUiIfNeed();
                        }
                        catch (Exception err) {
                            // 记录异常信息
                            log.error(err.getMessage(), err);
                            GlobalVars.gBackgroundThreadErrorInfo.time = LocalDateTime.now();
                            GlobalVars.gBackgroundThreadErrorInfo.info = err.getMessage();
                        }
                    }
                });
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            GlobalVars.gUiErrorInfo.time = LocalDateTime.now();
            GlobalVars.gUiErrorInfo.info = e.getMessage();
        }
        log.debug("updateUi end");
    }

}
