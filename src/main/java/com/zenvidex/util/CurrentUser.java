/*
 * Plain holder of the current user's id, name and group details.
 */
package com.zenvidex.util;

public class CurrentUser {
	// 当前用户
	public int uid;
	public String username;
	// 当前用户的组
	public int gid;
	public String groupname;
	public int groups;
	public String groupsname;
}
