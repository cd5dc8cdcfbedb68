package com.ap.gdpr.internal;

/**
 * Callback for delivering a remotely fetched consent status.
 */
public interface IOnRemoteStatusListener {

    /**
     * A callback for notifying that the remote consent is fetched.
     * @param status The fetched consent status.
     */
    void onStatusUpdated(int status);

}
