// Stand-in for the maker's config service, which no registry serves: reads the host app's YAML
// config (the class path resource hsconfig.yaml) once with SnakeYAML and looks values up by key
// path. Numeric map keys stay Integers, as the account library's AppGroup needs.
package com.tormerio.commons.config;

import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

public class HSConfig {
    private static final String CONFIG_RESOURCE = "hsconfig.yaml";
    private static final String KEY_RESTRICTED_USER = "RestrictedUser";

    private static Map<String, Object> config;

    private static synchronized Map<String, Object> config() {
        if (config == null) {
            InputStream in = HSConfig.class.getClassLoader().getResourceAsStream(CONFIG_RESOURCE);
            if (in == null) {
                throw new IllegalStateException("no " + CONFIG_RESOURCE + " on the class path");
            }
            try (InputStream stream = in) {
                Map<String, Object> loaded = new Yaml().load(stream);
                config = loaded == null ? Collections.<String, Object>emptyMap() : loaded;
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + CONFIG_RESOURCE, e);
            }
        }
        return config;
    }

    private static Object get(String... path) {
        Object value = config();
        for (String key : path) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public static int getInteger(String... path) {
        return ((Number) get(path)).intValue();
    }

    public static String getString(String... path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(String... path) {
        return (Map<String, Object>) get(path);
    }

    public static String optString(String defaultValue, String... path) {
        String value = getString(path);
        return value == null ? defaultValue : value;
    }

    public static boolean isRestrictedUser() {
        return Boolean.TRUE.equals(get(KEY_RESTRICTED_USER));
    }
}
