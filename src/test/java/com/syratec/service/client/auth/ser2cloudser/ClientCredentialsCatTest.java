/*
 * Tests client-credentials CAT providers against a local cloud auth HTTP service. The service
 * accepts only client-1 with secret-1 and issues 3,600 s tokens. Each token starts with the
 * endpoint kind (s2s or provisioning) and then the owner, billing, so the prefix shows which
 * endpoint and owner were used. Every provider is closed after use through try-with-resources.
 */
package com.syratec.service.client.auth.ser2cloudser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.auth.SingleCatAuthTokenProvider;
import com.syratec.service.client.auth.exceptions.AuthServiceRejectException;
import com.syratec.service.client.auth.provision.ProvisioningAuthTokenProviderFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.CloudAuthServiceStub;

class ClientCredentialsCatTest {

    private static CloudAuthServiceStub cloudAuth;

    @BeforeAll
    static void startCloudAuth() throws IOException {
        cloudAuth = CloudAuthServiceStub.start(0, "client-1", "secret-1", 3600);
    }

    @AfterAll
    static void stopCloudAuth() {
        cloudAuth.close();
    }

    /**
     * Builds a mutable map holding the service URL plus key/value pairs from extra, which must
     * have even length or the loop reads past its end.
     */
    private static Map<String, String> params(String... extra) {
        Map<String, String> params = new HashMap<>(Map.of(CloudAuthApiFactory.CLOUD_AUTH_HOSTNAME_PROP_NAME, cloudAuth.getUrl()));
        for (int i = 0; i < extra.length; i += 2) {
            params.put(extra[i], extra[i + 1]);
        }
        return params;
    }

    private static String tokenOnce(Object provider) {
        // Closing here releases the provider once its single token has been read.
        try (SingleCatAuthTokenProvider cat = (SingleCatAuthTokenProvider) provider) {
            return cat.getToken();
        }
    }

    @Test
    void serviceToCloudServiceCatForProvidedOrParamCredentials() {
        // Here the credentials come from the given lambdas; the second factory reads clientId and
        // clientSecret from each create call's params instead.
        assertTrue(tokenOnce(new ServiceToCloudServiceAuthTokenProviderFactory("billing", () -> "client-1", () -> "secret-1")
                .create(params())).startsWith("s2s:billing:"));
        ServiceToCloudServiceAuthTokenProviderFactory paramFactory = new ServiceToCloudServiceAuthTokenProviderFactory("billing");
        assertTrue(tokenOnce(paramFactory.create(params("clientId", "client-1", "clientSecret", "secret-1"))).startsWith("s2s:billing:"));
        // A later create uses its own params, not the first call's.
        assertThrows(ServiceClientRuntimeException.class,
                () -> tokenOnce(paramFactory.create(params("clientId", "client-1", "clientSecret", "wrong"))));
    }

    @Test
    void provisioningCat() {
        // The provisioning factory calls the provisioning endpoint, so the prefix is provisioning
        // rather than s2s.
        assertTrue(tokenOnce(new ProvisioningAuthTokenProviderFactory("billing", () -> "client-1", () -> "secret-1")
                .create(params())).startsWith("provisioning:billing:"));
    }

    @Test
    void credentialSourceFactories() {
        // These factories receive the credential lambdas and the params together at create time.
        assertTrue(tokenOnce(ClientCredentialsAuthUtils.createS2SBasedFactory("billing")
                .create(() -> "client-1", () -> "secret-1", params())).startsWith("s2s:billing:"));
        assertTrue(tokenOnce(ClientCredentialsAuthUtils.createProvisioningBasedFactory("billing")
                .create(() -> "client-1", () -> "secret-1", params())).startsWith("provisioning:billing:"));
    }

    @Test
    void rejectedCredentialsFailAndTheRetrySucceedsOnceTheyAreRight() {
        // The provider reads the secret through this reference, so changing it between calls shows
        // it is read again on each token request.
        AtomicReference<String> secret = new AtomicReference<>("wrong");
        try (SingleCatAuthTokenProvider provider = (SingleCatAuthTokenProvider) new ServiceToCloudServiceAuthTokenProviderFactory(
                "billing", () -> "client-1", secret::get).create(params("retryDelayMillis", "100"))) {
            ServiceClientRuntimeException failure = assertThrows(ServiceClientRuntimeException.class, provider::getToken);
            // The 401 reply is wrapped: the thrown exception carries an AuthServiceRejectException
            // as its cause.
            assertInstanceOf(AuthServiceRejectException.class, failure.getCause());

            secret.set("secret-1");
            String token = provider.getToken();
            assertTrue(token.startsWith("s2s:billing:"));

            // A failed refresh keeps the token that is still valid.
            secret.set("wrong");
            assertThrows(ServiceClientRuntimeException.class, provider::getTokenForced);
            assertEquals(token, provider.getToken());
        }
    }

    @Test
    void badConfigurationFailsAtCreate() {
        ServiceToCloudServiceAuthTokenProviderFactory factory =
                new ServiceToCloudServiceAuthTokenProviderFactory("billing", () -> "client-1", () -> "secret-1");
        // A missing cloudAuthHostname and an unknown tokenType both fail at create.
        assertThrows(ServiceClientRuntimeException.class, () -> factory.create(Map.of()));
        assertThrows(ServiceClientRuntimeException.class, () -> factory.create(params("tokenType", "other")));
    }

    @Test
    void forcedTokenIsNew() {
        try (SingleCatAuthTokenProvider provider = (SingleCatAuthTokenProvider) new ServiceToCloudServiceAuthTokenProviderFactory(
                "billing", () -> "client-1", () -> "secret-1").create(params())) {
            String first = provider.getToken();
            // The service mints a new UUID for every token, so a forced token differs from the
            // cached one.
            assertNotEquals(first, provider.getTokenForced());
        }
    }

    @Test
    void tokenIsRefreshedBeforeItExpires() throws Exception {
        // This service issues 1 s tokens; try-with-resources closes in reverse order, so the
        // provider closes before its service.
        try (CloudAuthServiceStub shortLived = CloudAuthServiceStub.start(0, "client-1", "secret-1", 1);
             SingleCatAuthTokenProvider provider = (SingleCatAuthTokenProvider) new ServiceToCloudServiceAuthTokenProviderFactory(
                     "billing", () -> "client-1", () -> "secret-1").create(Map.of("cloudAuthHostname", shortLived.getUrl()))) {
            String first = provider.getToken();
            // A 1 s token falls due for refresh after 1,000 - 1,000/60 = 984 ms, inside this 1.5 s
            // sleep, so getToken returns a different token.
            Thread.sleep(1_500);
            assertNotEquals(first, provider.getToken());
        }
    }
}
