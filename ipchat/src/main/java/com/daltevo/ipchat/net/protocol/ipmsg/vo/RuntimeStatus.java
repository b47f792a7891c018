/*
 * Holds one status text together with a timestamp.
 */
package com.daltevo.ipchat.net.protocol.ipmsg.vo;

import java.time.LocalDateTime;

public class RuntimeStatus {
	public String info;
	public LocalDateTime time;
}
