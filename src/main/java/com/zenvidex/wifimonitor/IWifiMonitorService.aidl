package com.zenvidex.wifimonitor;

/**
 * Binder interface of WifiMonitorService: starts and stops the Wi-Fi monitor.
 */
interface IWifiMonitorService
{
    void start();
    void stop();
}
