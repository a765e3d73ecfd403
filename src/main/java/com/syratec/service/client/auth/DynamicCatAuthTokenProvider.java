/*
 * Turns each token returned by the FatProvider into a CloudAuthToken through the converter and
 * caches the result per token string, so repeated calls with the same FAT reuse one CAT until it
 * expires. getToken fetches the FAT and loads or reads its cache entry. On a miss, updateToken
 * converts the FAT and stamps the new CAT through CatExpirationVerifier. CatExpiry sets each
 * entry's lifetime to the time left until that stamp, and the cache is also bounded in size.
 */
package com.syratec.service.client.auth;

import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.auth.ser2cloudser.CloudAuthToken;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.checkerframework.checker.index.qual.NonNegative;

/**
 * Converts Freedom Auth Token extracted from the provider {@link FatProvider} to Cloud Auth Token
 * obtained from {@link DynamicCatAuthTokenProvider#fat2CatConverter} and provides to user.<br>
 * There will be one new token per each unique FAT.
 *
 * @see SingleCatAuthTokenProvider
 * @see ThreadContextDependent
 * @deprecated please use {@link DynamicCatProvider} instead
 */
@Slf4j
@Deprecated
public class DynamicCatAuthTokenProvider implements AuthTokenProvider, ThreadContextDependent {
    /**
     * Used as the cache bound when the constructor receives a size of zero or less.
     */
    private static final int MAX_CACHED_CAT_NUMBER = 100_000;

    private final String providerName;
    private final Function<String, CloudAuthToken> fat2CatConverter;
    private final FatProvider fatProvider;
    private Cache<String, CloudAuthToken> fat2CatCache;
    private final boolean isThreadContextDependent;


    public DynamicCatAuthTokenProvider(@NonNull String providerName,
                                       @NonNull Function<String, CloudAuthToken> fat2CatConverter,
                                       @NonNull FatProvider fatProvider,
                                       int maxCachedCatNumber) {
        this.providerName = providerName;
        this.fat2CatConverter = fat2CatConverter;
        this.fatProvider = fatProvider;

        // Thread-context dependency is inherited: it is true only when the FAT provider implements
        // ThreadContextDependent and reports itself dependent.
        isThreadContextDependent = fatProvider instanceof ThreadContextDependent &&
                ((ThreadContextDependent) fatProvider).isDependent();

        this.fat2CatCache = Caffeine.newBuilder()
                .expireAfter(new CatExpiry())
                .maximumSize(maxCachedCatNumber > 0 ? maxCachedCatNumber : MAX_CACHED_CAT_NUMBER)
                .build();
    }

    @Override
    public boolean isDependent() {
        return isThreadContextDependent;
    }

    @Override
    public String getToken() {
        String freedomAuthToken = fatProvider.getToken();
        // The FAT string is the cache key. On a miss, updateToken runs, and any exception it
        // throws leaves the FAT uncached and ends this call.
        CloudAuthToken cloudAuthToken = fat2CatCache.get(freedomAuthToken, this::updateToken);
        // The returned CAT's stamp is checked against the wall clock. An expired CAT is
        // invalidated, so the next get runs updateToken instead of handing back the same entry.
        while (isTokenExpired(cloudAuthToken)) {
            if (cloudAuthToken != null) {
                //for avoiding caching of old expired cats
                fat2CatCache.invalidate(freedomAuthToken);
            }
            //if the token became invalid for some reason, it needs to be requested again
            cloudAuthToken = fat2CatCache.get(freedomAuthToken, this::updateToken);
        }
        return cloudAuthToken.getAccessToken();
    }

    private boolean isTokenExpired(CloudAuthToken cloudAuthToken) {
        return cloudAuthToken == null || System.currentTimeMillis() > cloudAuthToken.getExpirationTimestamp();
    }

    private CloudAuthToken updateToken(String freedomAuthToken) {
        CloudAuthToken newCloudAuthToken;
        try {
            log.debug("Convert FAT to CAT token.");
            newCloudAuthToken = fat2CatConverter.apply(freedomAuthToken);
            // Sets expiration to now plus expiresIn seconds in millis; for example, expiresIn 3600
            // gives now + 3,600,000 ms. CatExpiry later reads that timestamp as the entry
            // lifetime.
            CatExpirationVerifier.setTimestamps(newCloudAuthToken);
            log.debug("Got {} CAT token", providerName);
        } catch (Exception e) {
            String message = "Unable to convert FAT to CAT";
            log.error(message, e);
            // Any converter or stamping failure, including a null CAT from the converter, reaches
            // the caller as ServiceClientRuntimeException.
            throw new ServiceClientRuntimeException(message, e);
        }
        return newCloudAuthToken;
    }

    private static class CatExpiry implements Expiry<String, CloudAuthToken> {
        @Override
        public long expireAfterCreate(@org.checkerframework.checker.nullness.qual.NonNull String key, @org.checkerframework.checker.nullness.qual.NonNull CloudAuthToken value, long currentTime) {
            // Lifetime is the millis left until the stamped timestamp, converted to nanoseconds as
            // Caffeine expects. A CAT just stamped with expiresIn 60 gets about 60,000,000,000 ns.
            return TimeUnit.NANOSECONDS.convert(
                    value.getExpirationTimestamp() - System.currentTimeMillis(),
                    TimeUnit.MILLISECONDS);
        }

        @Override
        public long expireAfterUpdate(@org.checkerframework.checker.nullness.qual.NonNull String key, @org.checkerframework.checker.nullness.qual.NonNull CloudAuthToken value, long currentTime, @NonNegative long currentDuration) {
            // A replaced value gets a lifetime computed from its own timestamp instead of keeping
            // the old entry's remaining time.
            return TimeUnit.NANOSECONDS.convert(
                    value.getExpirationTimestamp() - System.currentTimeMillis(),
                    TimeUnit.MILLISECONDS);
        }

        /**
         * Returning currentDuration keeps reads from extending an entry's life, so a frequently
         * used CAT still expires at its stamped time.
         */
        @Override
        public long expireAfterRead(@org.checkerframework.checker.nullness.qual.NonNull String key, @org.checkerframework.checker.nullness.qual.NonNull CloudAuthToken value, long currentTime, @NonNegative long currentDuration) {
            // value should not be changed due read operations
            return currentDuration;
        }
    }
}
