/*
 * An SDK taking part in consent handling: it lists its consent types and receives the user's
 * decisions.
 */
package com.ap.gdpr.internal;

public interface ISdkAgreement {

    IAgreementConsentType[] getConsentTypes();

    void setUserConsent(IAgreementConsentType consentType, long timestamp, boolean consentGiven);
    /**
     * Compared with equals to match registrations, so agreements with equal identifiers count as
     * one SDK.
     */
    String getSdkIdentifier();
    void fetchRemoteStatus(IAgreementConsentType consentType, IOnRemoteStatusListener listener);

}
