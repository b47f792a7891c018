/*
 * Names the configuration keys for the UDP listen port and the sender's nick and group names.
 */
package com.daltevo.ipchat.net.protocol.ipmsg;

public class AppConfigKeyConsts {
  public static final String UDP_LISTEN_PORT = "UDP_LISTEN_PORT";
  public static final String UDP_SENDER_NICK_NAME = "UDP_SENDER_NICK_NAME";
  public static final String UDP_SENDER_GROUP_NAME = "UDP_SENDER_GROUP_NAME";

}
