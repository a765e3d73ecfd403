/*
 * Exchanges FATs for CATs against a local cloud auth HTTP service, started once for the class on a
 * free port. The service puts the FAT and organization it received into each token, followed by a
 * random UUID. So a token's prefix shows what was sent, and two equal tokens show the CAT was
 * cached.
 */
package com.syratec.service.client.auth.fat2cat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.DomainFat;
import com.syratec.service.client.auth.FatProvider;

import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.CloudAuthServiceStub;

class FatToCatTest {

    private static CloudAuthServiceStub cloudAuth;

    @BeforeAll
    static void startCloudAuth() throws IOException {
        cloudAuth = CloudAuthServiceStub.start(0, "client-1", "secret-1", 3600);
    }

    @AfterAll
    static void stopCloudAuth() {
        cloudAuth.close();
    }

    @Test
    void eachFatIsExchangedOnceForItsOwnCat() {
        // The fatProvider param picks the FAT source by its key in this map.
        Map<String, FatProvider> fatProviders = Map.of("holder", new FatAuthTokenProvider());
        AuthTokenProvider provider = new FatToCatAuthTokenProviderFactory(fatProviders)
                .create(Map.of("cloudAuthHostname", cloudAuth.getUrl(), "fatProvider", "holder"));

        FatHolder.set("fat-1");
        String cat = provider.getToken();
        assertTrue(cat.startsWith("fat:fat-1:"));
        // The service mints a new UUID for every exchange, so an equal token means the CAT for
        // fat-1 came from the cache.
        assertEquals(cat, provider.getToken());
        FatHolder.set("fat-2");
        assertTrue(provider.getToken().startsWith("fat:fat-2:"));
    }

    @Test
    void domainFatIsExchangedForItsOrganization() {
        Map<String, Supplier<DomainFat>> domainFatProviders = Map.of("domain", () -> new DomainFat("fat-1", "org-7"));
        // With domainBased true the fatProvider key is looked up among the domain suppliers, and
        // the supplied orgId reaches the service as the orgId query param.
        AuthTokenProvider provider = new FatToCatAuthTokenProviderFactory(null, domainFatProviders)
                .create(Map.of("cloudAuthHostname", cloudAuth.getUrl(), "fatProvider", "domain", "domainBased", "true"));

        assertTrue(provider.getToken().startsWith("domain:fat-1:org-7:"));
    }

    @Test
    void refusedExchangeFails() {
        AuthTokenProvider provider = new FatToCatAuthTokenProviderFactory()
                .create(Map.of("cloudAuthHostname", cloudAuth.getUrl()), () -> "");

        // The exchange for the supplied FAT is refused, and getToken surfaces that as
        // ServiceClientRuntimeException.
        assertThrows(ServiceClientRuntimeException.class, provider::getToken);
    }
}
