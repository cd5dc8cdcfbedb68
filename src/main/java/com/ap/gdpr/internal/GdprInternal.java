package com.ap.gdpr.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The core class holding the implementation details of registration etc.
 */
public final class GdprInternal {

    // possible status of consent
    public static final int STATUS_UNDEFINED = 0;
    /**
     * Only ACCEPTED and DECLINED count as decided; any other value is treated as undefined.
     */
    public static final int STATUS_ACCEPTED = 1;
    public static final int STATUS_DECLINED = 2;

    /**
     * Country states start at 4, so they never coincide with the consent status values 0 to 2.
     */
    public static final int COUNTRY_UNDEFINED = 4;
    public static final int COUNTRY_EU = 5;
    public static final int COUNTRY_NON_EU = 6;

    private IConsentTypeStatusCache consentTypeStatusCache;

    // constructor that setups the object state fully
    public GdprInternal(IConsentTypeStatusCache consentTypeStatusCache) {
        this.consentTypeStatusCache = consentTypeStatusCache;
    }

    /**
     * Should be replaced by constructor param.
     * @param consentTypeStatusCache A cache for saving and loading agreement statuses.
     */
    @Deprecated
    public void setConsentTypeStatusCache(IConsentTypeStatusCache consentTypeStatusCache) {
        // Only the first non-null cache is kept; later calls are ignored.
        if(this.consentTypeStatusCache == null) {
            this.consentTypeStatusCache = consentTypeStatusCache;
        }
    }

    /**
     * Requires a later call to setConsentTypeStatusCache.
     */
    @Deprecated
    public GdprInternal() {
    }

    /**
     * Several entries may share an SDK identifier, but never the same SDK identifier and consent
     * type id.
     */
    private List<RegisteredConsentType> registeredAgreements = new ArrayList<>();

    /**
     * Registers a new SDK agreement and returns a IConsentTypeStatus object for each
     * agreement type. You can use a wrapper class to get some properties for your SDK from it.
     * Agreement types that are already registered are skipped.
     * @param agreement The SDK agreement to be registered.
     * @return An array for each newly registered agreement type with the corresponding status.
     */
    public IConsentTypeStatus[] registerSdkAgreement(ISdkAgreement agreement) {
        IAgreementConsentType[] enabledConsentTypes = agreement.getConsentTypes();
        List<IConsentTypeStatus> statuses = new ArrayList<>();
        for (IAgreementConsentType enabledConsentType : enabledConsentTypes) {
            // Duplicates are matched by SDK identifier and consent type id, not by object
            // identity, so registering again returns only the new types and an empty array if
            // there are none.
            if(!checkExistsOfConsentType(agreement, enabledConsentType)) {
                // The starting status comes from the cache, so a decision stored in an earlier
                // session is restored here.
                IConsentTypeStatus consentTypeStatus = consentTypeStatusCache.getConsentTypeStatus(agreement, enabledConsentType);
                registeredAgreements.add(new RegisteredConsentType(agreement, enabledConsentType, consentTypeStatus));
                statuses.add(consentTypeStatus);
            }
        }
        return statuses.toArray(new IConsentTypeStatus[0]);
    }

    /**
     * Removes an SDK from registered SDKs
     * @param agreement The SDK agreement to be unregistered.
     */
    public void unregisterSdkAgreement(ISdkAgreement agreement) {
        for(int i = 0; i < registeredAgreements.size(); i++) {
            if(registeredAgreements.get(i).getAgreement().getSdkIdentifier().equals(agreement.getSdkIdentifier())) {
                registeredAgreements.remove(i);
                // Stepping back after a removal keeps the next element, which shifted into index
                // i, from being skipped.
                i--;
            }
        }
    }

    /**
     * Returns all agreements without any agreement statuses. Can be used to show a ConsentBox.
     * @return A mutable list with all agreements that have an undetermined status.
     */
    public List<IRegisteredConsentType> getListForConsentBox() {
        // Without an EU country state nothing is offered, even if there are undecided consents.
        if(!consentTypeStatusCache.shouldShowConsentBox()) {
            // user is not known to be living in EU -> no consentBox is shown
            return new ArrayList<>();
        }

        List<IRegisteredConsentType> result = new ArrayList<>();
        for (RegisteredConsentType registeredAgreement : registeredAgreements) {
            // Only consents still STATUS_UNDEFINED are listed; the returned list is new, so
            // changing it does not affect the registrations.
            if(registeredAgreement.getConsentTypeStatus().getStatus() == STATUS_UNDEFINED) {
                result.add(registeredAgreement);
            }
        }
        return result;
    }

    /**
     * Returns the current status of a previously registered agreement type.
     * @param agreementId The identifier of the agreement.
     * @param consentId The identifier of the agreement type.
     * @return The current status for the searched agreement type.
     */
    public IConsentTypeStatus getStatusForConsent(String agreementId, String consentId) {
        for (RegisteredConsentType registeredAgreement : registeredAgreements) {
            if(registeredAgreement.getAgreement().getSdkIdentifier().equals(agreementId) &&
                    registeredAgreement.getConsentType().getConsentTypeId().equals(consentId)) {
                return registeredAgreement.getConsentTypeStatus();
            }
        }
        // Returns null when the pair was never registered or has been unregistered.
        return null;
    }

    /**
     * Sets the user consent for one specific agreement type from an agreement.
     * @param consentType The agreement type for whom the user consent should be applied.
     * @param timestamp The UNIX timestamp in milliseconds when the user gave the consent.
     * @param consentGiven Flag if the user has given the consent or not.
     */
    public void setUserConsent(IRegisteredConsentType consentType, long timestamp, boolean consentGiven) {
        // Only instances handed out by this class are accepted, since the cast below needs the
        // agreement they hold.
        if(!(consentType instanceof GdprInternal.RegisteredConsentType)) {
            throw new IllegalArgumentException();
        }

        GdprInternal.RegisteredConsentType internalConsentType = (GdprInternal.RegisteredConsentType) consentType;
        ConsentTypeStatus consentTypeStatus = new ConsentTypeStatus(consentType.getConsentType(), consentGiven ? STATUS_ACCEPTED : STATUS_DECLINED);
        // The status is stored first, then the in-memory entry is updated, then the SDK is told,
        // so its callback already sees the new status.
        synchronized (this) {
            consentTypeStatusCache.putConsentTypeStatus(internalConsentType.getAgreement(), consentTypeStatus);
            internalConsentType.updateConsentTypeStatus(consentTypeStatus);
        }
        internalConsentType.getAgreement().setUserConsent(consentType.getConsentType(), timestamp, consentGiven);
    }

    /**
     * Fetches the remote consent status for all registered agreement types.
     * Throws a TimeoutException if the timespan that has been set for fetching has elapsed.
     * @param timeout A timeout which can be used as the maximum timespan.
     * @param timeUnit The time unit of the timeout parameter.
     * @throws TimeoutException The exception that will be thrown if the timespan has elapsed.
     */
    public void fetchRemoteStatuses(long timeout, TimeUnit timeUnit) throws TimeoutException {
        // Iterates over a copy, so registering or unregistering during the fetch does not change
        // which items are fetched.
        fetchRemoteStatuses(new ArrayList<>(registeredAgreements), timeout, timeUnit);
    }

    /**
     * Fetches the remote consent status for all registered agreement types from the provided list.
     * Throws a TimeoutException if the timespan that has been set for fetching has elapsed.
     * @param registeredConsentTypes A list with registered agreement types.
     * @param timeout A timeout which can be used as the maximum timespan.
     * @param timeUnit The time unit of the timeout parameter.
     * @throws TimeoutException The exception that will be thrown if the timespan has elapsed.
     */
    public void fetchRemoteStatuses(List<IRegisteredConsentType> registeredConsentTypes, long timeout, TimeUnit timeUnit) throws TimeoutException {
        // The latch needs one countDown per item; an empty list returns at once, and a listener
        // that never fires leads to a timeout.
        final CountDownLatch countDownLatch = new CountDownLatch(registeredConsentTypes.size());
        for (final IRegisteredConsentType registeredConsentType : registeredConsentTypes) {
            // The cast throws ClassCastException for any IRegisteredConsentType not created by
            // this class.
            final RegisteredConsentType consent = (RegisteredConsentType) registeredConsentType;
            final IConsentTypeStatus statusBeforeFetch = consent.getConsentTypeStatus();
            consent.getAgreement().fetchRemoteStatus(consent.getConsentType(), new IOnRemoteStatusListener() {
                @Override
                public void onStatusUpdated(int status) {
                    // This may run on whatever thread the SDK uses, even after a timeout has
                    // already been thrown. A decision the user made meanwhile is newer and stays.
                    synchronized (GdprInternal.this) {
                        if (consent.getConsentTypeStatus() == statusBeforeFetch) {
                            updateStatusFor(consent, status);
                        }
                    }
                    countDownLatch.countDown();
                }
            });
        }

        // wait for finished fetching
        try {
            if(!countDownLatch.await(timeout, timeUnit)) {
                // Statuses that arrived before the timeout stay stored and applied.
                throw new TimeoutException();
            }
        } catch (InterruptedException e) {
            // Interruption is wrapped in an unchecked exception, so callers see no
            // InterruptedException.
            throw new RuntimeException(e);
        }
    }

    private void updateStatusFor(RegisteredConsentType internalConsentType, int status) {
        // Any remote value other than ACCEPTED or DECLINED, e.g. 7, is stored as STATUS_UNDEFINED.
        ConsentTypeStatus consentTypeStatus =
                new ConsentTypeStatus(internalConsentType.getConsentType(), (status == GdprInternal.STATUS_ACCEPTED || status == GdprInternal.STATUS_DECLINED) ? status : GdprInternal.STATUS_UNDEFINED);
        consentTypeStatusCache.putConsentTypeStatus(internalConsentType.getAgreement(), consentTypeStatus);
        internalConsentType.updateConsentTypeStatus(consentTypeStatus);
    }

    private boolean checkExistsOfConsentType(ISdkAgreement agreement, IAgreementConsentType consentType) {
        for (RegisteredConsentType registeredAgreement : registeredAgreements) {
            if(registeredAgreement.getAgreement().getSdkIdentifier().equals(agreement.getSdkIdentifier()) &&
                    registeredAgreement.getConsentType().getConsentTypeId().equals(consentType.getConsentTypeId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Final type for not allowing code overrides.
     */
    final static class RegisteredConsentType implements IRegisteredConsentType {

        private ISdkAgreement agreement;
        private IAgreementConsentType consentType;
        private volatile IConsentTypeStatus consentTypeStatus;

        /**
         * Private constructor, so only GdprInternal can create registrations.
         */
        private RegisteredConsentType(ISdkAgreement agreement, IAgreementConsentType consentType, IConsentTypeStatus consentTypeStatus) {
            this.agreement = agreement;
            this.consentType = consentType;
            this.consentTypeStatus = consentTypeStatus;
        }

        ISdkAgreement getAgreement() {
            return agreement;
        }

        @Override
        public IAgreementConsentType getConsentType() {
            return consentType;
        }

        private IConsentTypeStatus getConsentTypeStatus() {
            return consentTypeStatus;
        }

        private void updateConsentTypeStatus(IConsentTypeStatus consentTypeStatus) {
            this.consentTypeStatus = consentTypeStatus;
        }

    }

}
