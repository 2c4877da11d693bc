/*
 * Collects up to five recent tasks, resolving each task's base intent to the package and activity
 * that would handle it and returning those names as ResolveInfos.
 */
package com.briberix.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class Recently {

	/**
	 * Held for the object's lifetime to reach the package manager and activity manager.
	 */
	private Context context;
	
	public Recently(Context context){
		this.context=context;
	}
	
	
	
	public  List<ResolveInfos> getrecently() {
		List<ResolveInfos> list = new ArrayList<ResolveInfos>();
		PackageManager pm = context.getPackageManager();
		ActivityManager activitymanager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Flag 1 is RECENT_WITH_EXCLUDED, so tasks hidden from the recents list are included too.
		List<RecentTaskInfo> applist = activitymanager.getRecentTasks(5, 1);
		for (RecentTaskInfo runningTasInfo : applist) {
			Intent intent = runningTasInfo.baseIntent;
			
			// Tasks whose intent no longer resolves to an activity are skipped, so the list can
			// hold fewer than five entries.
			ResolveInfo resolveinfo = pm.resolveActivity(intent, 0);
			if (resolveinfo != null) {
				ResolveInfos rsInfos = new ResolveInfos();
				rsInfos.setPackageName(resolveinfo.activityInfo.packageName.toString());
				rsInfos.setActivityInfoname(resolveinfo.activityInfo.name);
				list.add(rsInfos);
			}
		}
		return list;
	}
}
