// Stand-in for the maker's notification bundle, which no registry serves: named objects carried
// with a notification.
package com.tormerio.commons.utils;

import java.util.HashMap;

public class HSBundle {
    private final HashMap<String, Object> objects = new HashMap<>();

    public void putObject(String key, Object value) {
        objects.put(key, value);
    }

    public Object getObject(String key) {
        return objects.get(key);
    }
}
