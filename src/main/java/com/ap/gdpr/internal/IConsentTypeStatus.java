/*
 * Read-only view of a consent type paired with its int status.
 */
package com.ap.gdpr.internal;

public interface IConsentTypeStatus {

    IAgreementConsentType getConsentType();
    int getStatus();

}
