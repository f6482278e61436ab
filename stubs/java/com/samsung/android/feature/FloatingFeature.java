package com.samsung.android.feature;

/**
 * Stand-in for the phone platform's floating feature table, which is not on stock Android. A
 * feature is on when the Java system property of the same name is "true", set like CscFeature's.
 */
public class FloatingFeature {
    private static final FloatingFeature sInstance = new FloatingFeature();

    public static FloatingFeature getInstance() {
        return sInstance;
    }

    public boolean getEnableStatus(String key) {
        return Boolean.parseBoolean(System.getProperty(key, "false"));
    }
}
