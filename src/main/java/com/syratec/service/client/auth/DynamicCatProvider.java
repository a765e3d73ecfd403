/*
 * Generic form of the FAT-to-CAT flow, in which a Supplier yields a FAT of type T that keys a
 * size-bounded Caffeine cache of CloudAuthTokens built by the converter. getToken asks the
 * supplier, reads or loads the cached CAT, and reloads while the stamp has passed. updateToken
 * converts and stamps the CAT through CatExpirationVerifier before it is stored.
 */
package com.syratec.service.client.auth;

import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.auth.ser2cloudser.CloudAuthToken;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.checkerframework.checker.index.qual.NonNegative;

/**
 * Converts FAT to CatToken by provided converter and potentially cache each token
 *
 * @param <T> FAT abstraction
 */
@Slf4j
public class DynamicCatProvider<T> implements AuthTokenProvider, ThreadContextDependent {
    /**
     * Used as the cache bound when maxCachedCatNumber is zero or negative.
     */
    private static final int MAX_CACHED_CAT_NUMBER = 100_000;

    private final String providerName;
    private final Function<T, CloudAuthToken> toCatConverter;
    private final Supplier<T> fatProvider;
    private Cache<T, CloudAuthToken> fat2CatCache;
    private final boolean isThreadContextDependent;


    public DynamicCatProvider(@NonNull String providerName,
                              @NonNull Function<T, CloudAuthToken> toCatConverter,
                              @NonNull Supplier<T> fatProvider,
                              int maxCachedCatNumber) {
        this.providerName = providerName;
        this.toCatConverter = toCatConverter;
        this.fatProvider = fatProvider;

        // True only when the supplier itself implements ThreadContextDependent and says it depends
        // on thread context.
        isThreadContextDependent = fatProvider instanceof ThreadContextDependent &&
                ((ThreadContextDependent) fatProvider).isDependent();

        // Because T is the key, two FATs reuse one CAT only when equals and hashCode treat them as
        // the same. Caffeine rejects a null key, so the supplier must not return null.
        this.fat2CatCache = Caffeine.newBuilder()
                .expireAfter(new CatExpiry<T>())
                .maximumSize(maxCachedCatNumber > 0 ? maxCachedCatNumber : MAX_CACHED_CAT_NUMBER)
                .build();
    }

    @Override
    public boolean isDependent() {
        return isThreadContextDependent;
    }

    @Override
    public String getToken() {
        T fat = fatProvider.get();
        // A miss runs updateToken, and its exception propagates out of get without caching
        // anything for this FAT.
        CloudAuthToken cloudAuthToken = fat2CatCache.get(fat, this::updateToken);
        // The loop keeps going until the cache yields a CAT whose stamp is still ahead of the wall
        // clock, invalidating each stale one first.
        while (isTokenExpired(cloudAuthToken)) {
            if (cloudAuthToken != null) {
                //for avoiding caching of old expired cats
                fat2CatCache.invalidate(fat);
            }
            //if the token became invalid for some reason, it needs to be requested again
            cloudAuthToken = fat2CatCache.get(fat, this::updateToken);
        }
        return cloudAuthToken.getAccessToken();
    }

    private boolean isTokenExpired(CloudAuthToken cloudAuthToken) {
        return cloudAuthToken == null || System.currentTimeMillis() > cloudAuthToken.getExpirationTimestamp();
    }

    private CloudAuthToken updateToken(T fat) {
        CloudAuthToken newCloudAuthToken;
        try {
            log.debug("Convert FAT to CAT token.");
            newCloudAuthToken = toCatConverter.apply(fat);
            // With expiresIn 600, the expiration becomes now + 600,000 ms. The refresh offset
            // becomes 600,000 - min(round(600,000 / 60), 60,000) = 590,000.
            CatExpirationVerifier.setTimestamps(newCloudAuthToken);
            log.debug("Got {} CAT token", providerName);
        } catch (Exception e) {
            String message = "Unable to convert FAT to CAT";
            log.error(message, e);
            // A converter exception, or a null CAT that fails in stamping, becomes
            // ServiceClientRuntimeException.
            throw new ServiceClientRuntimeException(message, e);
        }
        return newCloudAuthToken;
    }

    private static class CatExpiry<T> implements Expiry<T, CloudAuthToken> {
        @Override
        public long expireAfterCreate(@org.checkerframework.checker.nullness.qual.NonNull T key, @org.checkerframework.checker.nullness.qual.NonNull CloudAuthToken value, long currentTime) {
            // Remaining wall-clock millis until the stamp, converted to nanoseconds for Caffeine's
            // lifetime.
            return TimeUnit.NANOSECONDS.convert(
                    value.getExpirationTimestamp() - System.currentTimeMillis(),
                    TimeUnit.MILLISECONDS);
        }

        @Override
        public long expireAfterUpdate(@org.checkerframework.checker.nullness.qual.NonNull T key, @org.checkerframework.checker.nullness.qual.NonNull CloudAuthToken value, long currentTime, @NonNegative long currentDuration) {
            // An updated value is timed from its own stamp, not from what was left of the previous
            // entry.
            return TimeUnit.NANOSECONDS.convert(
                    value.getExpirationTimestamp() - System.currentTimeMillis(),
                    TimeUnit.MILLISECONDS);
        }

        /**
         * Reads keep the existing remaining time, so access never postpones expiry.
         */
        @Override
        public long expireAfterRead(@org.checkerframework.checker.nullness.qual.NonNull T key, @org.checkerframework.checker.nullness.qual.NonNull CloudAuthToken value, long currentTime, @NonNegative long currentDuration) {
            // value should not be changed due read operations
            return currentDuration;
        }
    }
}
