package com.zenvidex.wifimonitor;

import java.util.Date;

/**
 * One entry of WFLogger's buffer.
 */
public class WFLogEntry
{
    private Date _date;
    private String _tag;
    private int _level;
    private String _content;
    private Throwable _ex;

    public WFLogEntry(Date date, String tag, int level, String content, Throwable ex)
    {
        _date = date;
        _tag = tag;
        _level = level;
        _content = content;
        _ex = ex;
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
