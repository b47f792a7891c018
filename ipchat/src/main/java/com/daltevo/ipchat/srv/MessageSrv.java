/*
 * Maps the boolean direction and protocol flags of messages to the strings stored in chat history,
 * and back.
 */
package com.daltevo.ipchat.srv;

import org.apache.commons.lang3.StringUtils;

public class MessageSrv {
    public static final String DIRECTION_SEND = "send";
    public static final String DIRECTION_RECEIVE = "receive";

    public static final String SOCKET_PROTOCOL_UDP = "udp";
    public static final String SOCKET_PROTOCOL_TCP = "tcp";
    
    public String toStringIsReceive(boolean bIsReceivedData) {
        if (bIsReceivedData) {
            return DIRECTION_RECEIVE;
        } else {
            return DIRECTION_SEND;
        }
    }
    /**
     * Only an exact "receive" is true; null or any other text counts as sent.
     */
    public boolean isReceive(String direction) {
        if (StringUtils.equals(direction, DIRECTION_RECEIVE)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Only an exact "udp" is true, so null, "tcp" or an unknown value is treated as not UDP.
     */
    public boolean isUdpProtocol(String strSocketProtocol) {
        return StringUtils.equals(SOCKET_PROTOCOL_UDP, strSocketProtocol);
    }
    public String toStringSocketProtocol(boolean bIsUdpProtocol) {
        if (bIsUdpProtocol) {
            return SOCKET_PROTOCOL_UDP;
        } else {
            return SOCKET_PROTOCOL_TCP;
        }
    }
    
}
