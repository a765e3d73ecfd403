/*
 * Tests CAT caching and refresh timing with no network: converter builds CATs locally and counts
 * each conversion, so token text and the count show when a CAT was fetched again. JUnit's default
 * instance per test method gives each test a fresh counter starting at zero.
 */
package com.syratec.service.client.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.service.client.auth.fat2cat.FatAuthTokenProvider;
import com.syratec.service.client.auth.fat2cat.FatHolder;
import com.syratec.service.client.auth.ser2cloudser.CloudAuthToken;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class CatCachingTest {

    private final AtomicInteger conversions = new AtomicInteger();

    private Function<String, CloudAuthToken> converter(long expiresInSeconds) {
        return fat -> {
            CloudAuthToken cat = new CloudAuthToken();
            // The token text records the conversion number and the FAT, e.g. the first conversion
            // of fat-1 gives cat-1-for-fat-1.
            cat.setAccessToken("cat-" + conversions.incrementAndGet() + "-for-" + fat);
            cat.setExpiresIn(expiresInSeconds);
            return cat;
        };
    }

    @Test
    void dynamicCatProviderConvertsEachFatOnce() {
        DynamicCatAuthTokenProvider provider = new DynamicCatAuthTokenProvider("test", converter(3600), new FatAuthTokenProvider(), 0);
        FatHolder.set("fat-1");
        assertEquals("cat-1-for-fat-1", provider.getToken());
        // Same FAT and an unexpired CAT: the counter stays at 1, so the cached CAT is returned.
        assertEquals("cat-1-for-fat-1", provider.getToken());
        FatHolder.set("fat-2");
        assertEquals("cat-2-for-fat-2", provider.getToken());
        assertTrue(provider.isDependent());
    }

    @Test
    void dynamicCatProviderConvertsAgainOnceTheCatExpired() throws InterruptedException {
        DynamicCatAuthTokenProvider provider = new DynamicCatAuthTokenProvider("test", converter(1), new FatAuthTokenProvider(), 0);
        FatHolder.set("fat-1");
        assertEquals("cat-1-for-fat-1", provider.getToken());
        // A 1 s lifetime runs out during the 1.1 s sleep, so the next call converts again.
        Thread.sleep(1_100);
        assertEquals("cat-2-for-fat-1", provider.getToken());
    }

    @Test
    void forcedRefreshesKeepASingleRefreshChain() throws InterruptedException {
        try (SingleCatAuthTokenProvider provider = new SingleCatAuthTokenProvider("test", () -> converter(2).apply("fat"), null, null)) {
            provider.getToken();
            for (int i = 0; i < 3; i++) {
                provider.getTokenForced();
            }
            // A 2 s token is refreshed 1,967 ms after it arrives, so one chain pulls once more.
            Thread.sleep(2_500);
            // One getToken plus three forced refreshes make 4 conversions, and the single
            // scheduled refresh at 1,967 ms adds the fifth; a chain per forced call would push the
            // count higher.
            assertEquals(5, conversions.get());
        }
    }

    @Test
    void refreshOffsetIsASixtiethOfTheLifetimeAtMostOneMinute() {
        // The offset is lifetime/60 in millis, capped at 60,000: 1,800,000/60 = 30,000, while
        // 7,200,000/60 = 120,000 is capped to 60,000.
        assertEquals(30_000, CatExpirationVerifier.getUpdateOffset(1_800_000));
        assertEquals(60_000, CatExpirationVerifier.getUpdateOffset(7_200_000));

        CloudAuthToken cat = new CloudAuthToken();
        cat.setExpiresIn(3600);
        long before = System.currentTimeMillis();
        CatExpirationVerifier.setTimestamps(cat);
        // 3,600 s is 3,600,000 ms and its offset is 60,000, so the refresh falls 3,540,000 ms
        // after receipt; the expiration timestamp is receipt time plus the full lifetime.
        assertEquals(3_540_000L, cat.getRefreshOffset());
        assertTrue(cat.getExpirationTimestamp() >= before + 3_600_000
                && cat.getExpirationTimestamp() <= System.currentTimeMillis() + 3_600_000);
    }
}
