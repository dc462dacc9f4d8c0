/*
 * Both tick and the private ping have empty bodies, so tick has no effect.
 */
package com.zenvidex.wifimonitor;

public class WifiMonitor
{
    public void tick()
    {
    }
    
    private void ping()
    {
    }
}
