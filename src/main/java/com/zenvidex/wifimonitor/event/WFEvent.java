/*
 * Common contract for events posted to the service handler; getType supplies the Message.what
 * value.
 */
package com.zenvidex.wifimonitor.event;

public interface WFEvent
{
	int getType();
}
