/*
 * Holds the application version string as one shared public constant.
 */
package com.daltevo.ipchat;

public class AppConsts {
	public static final String APP_VERSION = "1.00.05";
}
