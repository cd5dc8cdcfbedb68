/*
 * Storage behind GdprInternal for consent statuses and for the region flag deciding whether a
 * consent box shows.
 */
package com.ap.gdpr.internal;

public interface IConsentTypeStatusCache {

    void putConsentTypeStatus(ISdkAgreement agreement, IConsentTypeStatus status);
    IConsentTypeStatus getConsentTypeStatus(ISdkAgreement agreement, IAgreementConsentType consentType);

    boolean shouldShowConsentBox();
    void setShouldShowConsentBox(int countryState);

}
