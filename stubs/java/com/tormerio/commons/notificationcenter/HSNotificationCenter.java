// Stand-in for the maker's notification center, which no registry serves: observers by name, each
// notification delivered to every observer of its name on the main looper.
package com.tormerio.commons.notificationcenter;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.utils.HSBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HSNotificationCenter {
    private final HashMap<String, List<INotificationObserver>> observers = new HashMap<>();

    public synchronized void addObserver(String name, INotificationObserver observer) {
        List<INotificationObserver> list = observers.get(name);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(name, list);
        }
        list.add(observer);
    }

    public synchronized void removeObserver(String name, INotificationObserver observer) {
        List<INotificationObserver> list = observers.get(name);
        if (list != null) {
            list.remove(observer);
        }
    }

    public void sendNotificationOnMainLooper(final String name, final HSBundle bundle) {
        final List<INotificationObserver> targets;
        synchronized (this) {
            List<INotificationObserver> list = observers.get(name);
            targets = list == null ? new ArrayList<INotificationObserver>() : new ArrayList<>(list);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (INotificationObserver observer : targets) {
                    observer.onReceive(name, bundle);
                }
            }
        });
    }
}
