/*
 * One kind of consent an SDK requests; its id keys cached statuses.
 */
package com.ap.gdpr.internal;

public interface IAgreementConsentType {

    String getConsentTypeId();
    String getUrl();

}
