/*
 * Creates auth token providers whose client id and secret come from a JSON secret read through a
 * SecretReader. create takes the secret name from the secretKey parameter. It then passes lazy id
 * and secret providers, together with the original parameters, to the wrapped
 * ClientCredentialsAuthTokenProviderFactory. The secret is not read when the provider is created;
 * each getClientId or getClientSecret call fetches the latest version and parses it again, so
 * credentials are never cached here.
 */
package com.syratec.service.client.auth.ser2cloudser;

import static java.lang.String.format;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthTokenProviderFactory;
import com.syratec.service.client.auth.ClientIdProvider;
import com.syratec.service.client.auth.ClientSecretProvider;

import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Factory for creation client credential based authorization token providers
 * where authorization credentials are stored as secrets.
 * Supports GCP secret
 */
@Slf4j
@AllArgsConstructor
public class SecretAuthTokenProviderFactory implements AuthTokenProviderFactory {
    public static final String CLIENT_CREDENTIALS_SECRET_KEY_PROP_NAME = "secretKey";
    /**
     * Every read asks for this version, so the newest secret version is always the one used.
     */
    private static final String CLIENT_CREDENTIALS_VERSION = "latest";
    private static final String SECRET_KEY_DESERIALIZATION_ERROR = "Client credentials can not be serialized";
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final String projectId;
    private final ClientCredentialsAuthTokenProviderFactory factory;
    private final SecretReader secretReader;

    /**
     * Binds the factory to Secret Manager through a new GcpSecretManagerReader, which opens its
     * own client at this point.
     */
    public static SecretAuthTokenProviderFactory create(@NonNull String projectId, ClientCredentialsAuthTokenProviderFactory clientCredentialsAuthTokenProviderFactory) {
        return new SecretAuthTokenProviderFactory(projectId, clientCredentialsAuthTokenProviderFactory, new GcpSecretManagerReader());
    }

    @Override
    public AuthTokenProvider create(Map<String, String> params) {
        // A null params map fails here with NullPointerException.
        String key = params.get(CLIENT_CREDENTIALS_SECRET_KEY_PROP_NAME);

        if (key != null) {
            return factory.create(getClientIdProvider(key), getClientSecretProvider(key), params);
        } else {
            throw new ServiceClientRuntimeException(format("%s factory property must be specified.", CLIENT_CREDENTIALS_SECRET_KEY_PROP_NAME));
        }
    }

    private ClientIdProvider getClientIdProvider(String clientSecretKey) {
        // The id and the secret each get their own supplier, so reading both means two separate
        // secret fetches and parses.
        Supplier<ClientCredentials> clientCredentialsSupplier = getClientCredentialsSupplier(clientSecretKey);
        return () -> clientCredentialsSupplier.get().getClientId();
    }

    private ClientSecretProvider getClientSecretProvider(String clientSecretKey) {
        Supplier<ClientCredentials> clientCredentialsSupplier = getClientCredentialsSupplier(clientSecretKey);
        return () -> clientCredentialsSupplier.get().getClientSecret();
    }

    private Supplier<ClientCredentials> getClientCredentialsSupplier(String clientSecretKey) {
        return () -> {
            try {
                // The bytes must be JSON that maps onto ClientCredentials; Jackson's parse errors
                // are IOExceptions and so are caught below.
                return objectMapper.readValue(secretReader.getValue(projectId, clientSecretKey, CLIENT_CREDENTIALS_VERSION), ClientCredentials.class);
            } catch (IOException e) {
                // Only the fixed message is logged; the cause travels in the thrown exception.
                log.error(SECRET_KEY_DESERIALIZATION_ERROR);
                throw new ServiceClientRuntimeException(SECRET_KEY_DESERIALIZATION_ERROR, e);
            }
        };
    }
}
