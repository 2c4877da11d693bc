/*
 * Holds a package name and an activity name, written through setters; the class exposes no
 * getters.
 */
package com.briberix.util;

/**
 * 最近任务的包名和入口Activity名
 */
public class ResolveInfos {

	private String packageName;
	private String activityInfoname;

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setActivityInfoname(String activityInfoname) {
		this.activityInfoname = activityInfoname;
	}
}
