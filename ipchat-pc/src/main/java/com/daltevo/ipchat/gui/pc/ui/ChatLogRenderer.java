/*
 * Renders chat log table cells as a JTextArea, where each message takes two table rows: an info
 * line and a content line. Colours come from AppConfigData by line kind and by whether the message
 * was received. After filling in the text, the renderer sizes itself to the cell width so the
 * table row can grow to fit wrapped text. Row heights are tracked per cell in a static list shared
 * by all instances.
 */
package com.daltevo.ipchat.gui.pc.ui;

import com.daltevo.ipchat.env.GlobalVars;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.vo.AppConfigData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 返回Table的Cell自定义风格的绘制
 */
public class ChatLogRenderer extends JTextArea implements TableCellRenderer {
    
    /**
     * Messages for the chosen friend, indexed by table row divided by two; the constructor stores
     * the caller's list itself, so the table rows and this list must stay in step.
     */
    List<IpMsgData> mMsgDataListForSelectFriend;

    public ChatLogRenderer(List<IpMsgData> msgDataListForSelectFriend) {
        this.mMsgDataListForSelectFriend = msgDataListForSelectFriend;
    }
    
    // 为了适应多行文本，记录每个单元格的首选高度，用来调整每一行的高度
    static List<List<Integer>> cellHeights = new ArrayList<>();

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        Logger log = LoggerFactory.getLogger(PanelChat.class);
        log.debug("getTableCellRendererComponent begin");
        try {
            // 每条消息占两行：偶数行为信息行，奇数行为消息内容；dataRow要有一个转换，而且区分本方及对方背景
            int dataRow;
            boolean isInfoLine;
            // Example: rows 4 and 5 both map to message 2, with row 4 as its info line and row 5
            // as its content line.
            if (row % 2 == 0) {
                dataRow = row / 2;
                isInfoLine = true;
            }
            else {
                dataRow = (row - 1) / 2;
                isInfoLine = false;
            }
            IpMsgData msgData = mMsgDataListForSelectFriend.get(dataRow);
            boolean bIsRecv = msgData.isReceivedData();
            Color cBack = table.getBackground();
            Color cFore = table.getForeground();
            AppConfigData acd = GlobalVars.gLocalDataSrv.getAppConfigData();
            if (isInfoLine) {
                if (bIsRecv) {
                    cBack = acd.chatOfPeerInfoBackground;
                    cFore = acd.chatOfPeerInfoForeground;
                }
                else {
                    cBack = acd.chatOfMyInfoBackground;
                    cFore = acd.chatOfMyInfoForeground;
                }
            }
            else {
                // On content lines only column 1 gets the message colours; the other columns keep
                // the table's default colours.
                if (column == 1) {
                    if (bIsRecv) {
                        cBack = acd.chatOfPeerMsgBackground;
                        cFore = acd.chatOfPeerMsgForeground;
                    }
                    else {
                        cBack = acd.chatOfMyMsgBackground;
                        cFore = acd.chatOfMyMsgForeground;
                    }
                }
            }
            setBackground(cBack);
            setForeground(cFore);

            String strVal = (String) value;
            setText(strVal);

            Rectangle rect = table.getCellRect(row, column, true);
            // 此处仅需宽度
            Rectangle rectClr = getBounds();
            // Only the width is copied from the cell rectangle, so getPreferredSize returns the
            // height needed to wrap the text at that width.
            rectClr.width = rect.width;
            // 先更新宽度，以获取设置宽度后的preferredSize高度
            setBounds(rectClr);
            adjustRowHeight(table, row, column);
        }
        catch (Exception err) {
            log.error(err.getMessage(), err);
        }
        log.debug("getTableCellRendererComponent end");
        return this;
    }

    /**
     * Adjust the table's row height if need.
     */
    private void adjustRowHeight(JTable table, int row, int column) {
        setBounds(table.getCellRect(row, column, false));
        int preferredHeight = getPreferredSize().height;

        // 存储该单元格实际高度，取所在行的最大高度
        while (cellHeights.size() <= row) {
            cellHeights.add(new ArrayList(column));
        }
        List<Integer> list = cellHeights.get(row);
        while (list.size() <= column) {
            list.add(0);
        }
        list.set(column, preferredHeight);

        // The row height is the tallest preferred height among the row's cells plus 10 pixels,
        // e.g. cells of 17 and 51 give 61; setRowHeight is skipped when the height is unchanged,
        // which avoids a relayout on every paint.
        int max = list.stream().max(Integer::compare).get();
        max += 10;

        if( table.getRowHeight(row) != max )
            table.setRowHeight(row, max);
    }

}
