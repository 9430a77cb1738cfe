// Stand-in for the maker's notification observer interface, which no registry serves.
package com.tormerio.commons.notificationcenter;

import com.tormerio.commons.utils.HSBundle;

public interface INotificationObserver {
    void onReceive(String eventName, HSBundle bundle);
}
