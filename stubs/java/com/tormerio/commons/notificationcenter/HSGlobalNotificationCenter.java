// Stand-in for the maker's app-wide notification center, which no registry serves: one shared
// HSNotificationCenter behind static calls.
package com.tormerio.commons.notificationcenter;

import com.tormerio.commons.utils.HSBundle;

public class HSGlobalNotificationCenter {
    private static HSNotificationCenter center = new HSNotificationCenter();

    public static void addObserver(String name, INotificationObserver observer) {
        center.addObserver(name, observer);
    }

    public static void sendNotificationOnMainThread(String name, HSBundle bundle) {
        center.sendNotificationOnMainLooper(name, bundle);
    }
}
