// Plain stand-in for the maker's push service: there is no push service here, so there is no
// device token; push notifications travel on HSGlobalNotificationCenter.
package com.tormerio.app.push;

import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.notificationcenter.INotificationObserver;

public class HSPushMgr {
    public static void addObserver(String name, INotificationObserver observer) {
        HSGlobalNotificationCenter.addObserver(name, observer);
    }

    public static String getDeviceToken() {
        return null;
    }
}
