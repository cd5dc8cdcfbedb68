/*
 * Handle that GdprInternal hands out; setUserConsent accepts only its own implementation.
 */
package com.ap.gdpr.internal;

public interface IRegisteredConsentType {

    IAgreementConsentType getConsentType();

}
