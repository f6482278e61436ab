package com.sec.android.app;

/**
 * Stand-in for the phone platform's customer (CSC) feature table, which is not on stock Android.
 * A feature is the Java system property of the same name, so a run or a test sets it with
 * -DCscFeature_...=value or System.setProperty.
 */
public class CscFeature {
    private static final CscFeature sInstance = new CscFeature();

    public static CscFeature getInstance() {
        return sInstance;
    }

    /**
     * The feature's value, "" when it is not set.
     */
    public String getString(String key) {
        return System.getProperty(key, "");
    }
}
