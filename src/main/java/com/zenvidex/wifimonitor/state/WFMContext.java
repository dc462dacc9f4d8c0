/*
 * Holds shared constants, among them the names under which controller beans are stored.
 */
package com.zenvidex.wifimonitor.state;

public class WFMContext {
	public static final boolean V = true;
	
	public static final String BEAN_WIFI_PREF = "wfPref";
	public static final String BEAN_NOTIFICATION_MANAGER = "wfNotificationManager";
	
	private WFMContext() {}
}
