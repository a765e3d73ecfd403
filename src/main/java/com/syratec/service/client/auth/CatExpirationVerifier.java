package com.syratec.service.client.auth;

import com.syratec.service.client.auth.ser2cloudser.CloudAuthToken;

import java.util.concurrent.TimeUnit;

import lombok.experimental.UtilityClass;

/**
 * Verifier is used to calculate some extra time intervals for a {@link CloudAuthToken}.<br>
 * The implementation is tied to {@link CloudAuthToken#expiresIn}, use another verifier if needed and used
 * independently to {@link CloudAuthToken#expirationTimestamp}.
 */
@UtilityClass
public class CatExpirationVerifier {

    /**
     * Caps the refresh lead time at 60,000 ms however long the token lives.
     */
    private static final long DEFAULT_TOKEN_UPDATE_OFFSET = TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);
    private static final float DEFAULT_TOKEN_UPDATE_OFFSET_COEFF = 1.0f / 60;

    /**
     * Calculate offset in millis for token prolongation/refresh
     *
     * @param liveDuration is token live duration in millis
     * @return update offset in millis, a sixtieth of the live duration but not more than 60 seconds
     */
    public static long getUpdateOffset(long liveDuration) {
        // A sixtieth of the lifetime, rounded. For example, 1,800,000 ms gives 30,000 ms, and
        // 7,200,000 ms gives 120,000 ms, which is then capped to 60,000.
        long offset = Math.round(DEFAULT_TOKEN_UPDATE_OFFSET_COEFF * liveDuration);
        return Math.min(offset, DEFAULT_TOKEN_UPDATE_OFFSET);
    }

    /**
     * Modify arbitrary token, add actual expiration timestamp and refresh offset in millis
     * based on 'expiresIn'.
     *
     * @param cloudAuthToken is catToken to fill out
     */
    public static void setTimestamps(CloudAuthToken cloudAuthToken) {
        // expiresIn is in seconds, so 3600 becomes 3,600,000 ms.
        long lifeTime = TimeUnit.MILLISECONDS.convert(cloudAuthToken.getExpiresIn(), TimeUnit.SECONDS);
        cloudAuthToken.setExpirationTimestamp(System.currentTimeMillis() + lifeTime);
        // This is the delay from now until the refresh. For 3,600,000 ms it is 3,600,000 - 60,000
        // = 3,540,000 ms.
        cloudAuthToken.setRefreshOffset(lifeTime - getUpdateOffset(lifeTime));
    }
}
