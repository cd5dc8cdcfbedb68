package com.ap;

/**
 * Holds the application's id, which the app gives before it starts the GDPR process.
 */
public final class AirPush {
    /**
     * The field is volatile, so a value set on one thread is seen by reads on any other.
     */
    private static volatile String appId;

    /**
     * @param appId the id of the application, as registered with the consent service.
     */
    public static void setAppId(String appId) {
        AirPush.appId = appId;
    }

    /**
     * @return the application's id, or null when the app has not given one.
     */
    public static String getAppId() {
        return appId;
    }
}
