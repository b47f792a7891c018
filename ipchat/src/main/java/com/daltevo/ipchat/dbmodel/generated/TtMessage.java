/*
 * Plain data holder for a single chat message record, with public mutable fields and no behaviour,
 * filled and read by callers.
 */
package com.daltevo.ipchat.dbmodel.generated;

import java.time.LocalDateTime;

public class TtMessage {
  public String msgUuid;
  public String friendUuid;
  public String msgContent;
  public String msgType;
  public LocalDateTime msgTime;
  public String remoteIp;
  public String userNickName;
  public String userGroupName;

  public String direction;
  public String strSocketProtocol;

  
}
