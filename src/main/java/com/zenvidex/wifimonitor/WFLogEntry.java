/*
 * Holds one log record for WFLogger's buffer: the date, level and text given to the constructor.
 * Each is set once and read back through a getter with no setter.
 */
package com.zenvidex.wifimonitor;

import java.util.Date;

/**
 * One entry of WFLogger's buffer: its date, level and text.
 */
public class WFLogEntry
{
    private Date _date;
    private int _level;
    private String _content;

    public WFLogEntry(Date date, String tag, int level, String content, Throwable ex)
    {
        _date = date;
        _level = level;
        _content = content;
    }

    public Date getDate()
    {
        return _date;
    }

    public int getLevel()
    {
        return _level;
    }

    public String getContent()
    {
        return _content;
    }
}
