/*
 * Keeps process-wide registries of activities and services, each held through a SoftReference and
 * keyed by the object's toString(). Callers add a component when it starts and remove it when it
 * ends. exit() finishes every activity still reachable, stops every service, clears both maps and
 * cancels notifications. getManager creates the one shared instance on its first call.
 */
package com.briberix.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A manager of activities and services. It has two maps which hold activities
 * and services by soft references. Such a manner can reduce the likelihood of
 * OOM.
 */
public class ActivityManager {

    /**
     * Created lazily by the first getManager call.
     */
    private static ActivityManager singleten;

    /**
     * A SoftReference lets the collector reclaim an entry under memory pressure; exit skips
     * entries whose get() returns null.
     */
    private Map<String, SoftReference<Activity>> activities;

    private Map<String, SoftReference<Service>> services;

    private ActivityManager() {
        activities = new HashMap<String, SoftReference<Activity>>();
        services = new HashMap<String, SoftReference<Service>>();
    }

    public static ActivityManager getManager() {
        if (singleten == null) {
            singleten = new ActivityManager();
        }
        return singleten;
    }

    /**
     * Null is ignored. Adding an object whose toString() matches an existing key replaces that
     * entry.
     */
    public void add(Activity activity) {
        if (activity != null) {
            activities.put(activity.toString(),
                    new SoftReference<Activity>(activity));
        }
    }

    public void add(Service service) {
        if (service != null) {
            services.put(service.toString(),
                    new SoftReference<Service>(service));
        }
    }

    public void remove(Activity activity) {
        if (activity != null) {
            activities.remove(activity.toString());
        }
    }

    public void remove(Service service) {
        if (service != null) {
            services.remove(service.toString());
        }
    }

    /**
     * Finishes or stops every entry first and clears each map only afterwards, so the maps are
     * never changed while they are being iterated.
     */
    public void exit(Context applicationContext) {
        for (Iterator<Map.Entry<String, SoftReference<Activity>>> iterator = activities
                .entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, SoftReference<Activity>> entry = iterator.next();
            SoftReference<Activity> activityReference = entry.getValue();
            Activity activity = activityReference.get();
            if (activity != null) {
                activity.finish();
            }
        }
        activities.clear();

        for (Iterator<Map.Entry<String, SoftReference<Service>>> iterator = services
                .entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, SoftReference<Service>> entry = iterator.next();
            SoftReference<Service> serviceReference = entry.getValue();
            Service service = serviceReference.get();
            if (service != null) {
                service.stopSelf();
            }
        }
        services.clear();
        // cancelAll removes the notifications this app has posted.
        NotificationManager nm = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }
}
