/*
 * Tests a factory that reads client credentials from a Secret Manager secret and passes them to
 * the S2S factory for owner billing. A local Secret Manager HTTP service in project-1 holds one
 * JSON secret with valid credentials and one plain-string secret. A local cloud auth service
 * accepts client-1 with secret-1. The secretKey param names the secret to read.
 */
package com.syratec.service.client.auth.ser2cloudser;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.gax.core.NoCredentialsProvider;
import com.google.cloud.secretmanager.v1.SecretManagerServiceClient;
import com.google.cloud.secretmanager.v1.SecretManagerServiceSettings;
import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.auth.SingleCatAuthTokenProvider;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.CloudAuthServiceStub;
import stubs.SecretManagerStub;

class SecretAuthTokenProviderFactoryTest {

    private static CloudAuthServiceStub cloudAuth;
    private static SecretManagerStub secretManager;
    private static SecretManagerServiceClient secretManagerClient;
    private static SecretAuthTokenProviderFactory factory;

    @BeforeAll
    static void start() throws IOException {
        cloudAuth = CloudAuthServiceStub.start(0, "client-1", "secret-1", 3600);
        // billing-credentials holds the JSON fields that ClientCredentials maps; not-credentials
        // is a plain string that does not parse into them.
        secretManager = SecretManagerStub.start(0, "project-1", Map.of(
                "billing-credentials", "{\"clientId\": \"client-1\", \"clientSecret\": \"secret-1\"}",
                "not-credentials", "client-1:secret-1"));
        // The client speaks HTTP/JSON to the local endpoint and sends no Google credentials, so
        // the test needs no cloud account.
        secretManagerClient = SecretManagerServiceClient.create(SecretManagerServiceSettings.newHttpJsonBuilder()
                .setEndpoint(secretManager.getEndpoint())
                .setCredentialsProvider(NoCredentialsProvider.create())
                .build());
        factory = new SecretAuthTokenProviderFactory("project-1",
                ClientCredentialsAuthUtils.createS2SBasedFactory("billing"), new GcpSecretManagerReader(secretManagerClient));
    }

    @AfterAll
    static void stop() {
        // The client is closed before the secret service it talks to, then the cloud auth service.
        secretManagerClient.close();
        secretManager.close();
        cloudAuth.close();
    }

    @Test
    void catForCredentialsStoredInTheSecret() {
        try (SingleCatAuthTokenProvider provider = (SingleCatAuthTokenProvider) factory.create(
                Map.of("secretKey", "billing-credentials", "cloudAuthHostname", cloudAuth.getUrl()))) {
            // The s2s:billing prefix shows the cloud auth service accepted the credentials stored
            // in the secret.
            assertTrue(provider.getToken().startsWith("s2s:billing:"));
        }
    }

    @Test
    void missingSecretKeyOrSecretThatIsNotCredentialsFails() {
        // Without a secretKey param the factory fails at create.
        assertThrows(ServiceClientRuntimeException.class, () -> factory.create(Map.of("cloudAuthHostname", cloudAuth.getUrl())));

        try (SingleCatAuthTokenProvider provider = (SingleCatAuthTokenProvider) factory.create(
                Map.of("secretKey", "not-credentials", "cloudAuthHostname", cloudAuth.getUrl()))) {
            // A secret that is not credentials passes create and fails only at getToken, so the
            // secret is read and parsed when a token is first needed; the cause's message names
            // Client credentials.
            ServiceClientRuntimeException failure = assertThrows(ServiceClientRuntimeException.class, provider::getToken);
            assertTrue(failure.getCause().getMessage().contains("Client credentials"));
        }
    }
}
