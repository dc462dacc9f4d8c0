/*
 * Mutable record of one file's listing attributes that renders as a single space-separated line.
 */
package com.zenvidex.util;

public class RoyFileInfo {
	public String path = null;
	public String name = null;
	public boolean exists = false;
	public boolean isFile = false;
	public boolean isDir = false;
	public String owner = null;
	public String group = null;
	public String date = null;
	public String time = null;
	public long size = 0;
	public String privilege = null;
	public int privilegeNum = 0;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Output order is privilege, owner, group, size, date, time, name.
		sb.append( wrap(privilege) );
		sb.append(" ").append( wrap(owner) );
		sb.append(" ").append( wrap(group) );
		// Size is a primitive, so it is appended directly without the null check.
		sb.append(" ").append( size );
		sb.append(" ").append( wrap(date) );
		sb.append(" ").append( wrap(time) );
		sb.append(" ").append( wrap(name) );
		return sb.toString();
	}

	/**
	 * Null fields print as "(null)", so every column stays present in the line.
	 */
	private String wrap(Object obj) {
		return (obj == null ? "(null)" : obj.toString());
	}
}
