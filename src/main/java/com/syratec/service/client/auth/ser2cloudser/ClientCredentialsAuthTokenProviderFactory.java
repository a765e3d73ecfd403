package com.syratec.service.client.auth.ser2cloudser;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.ClientIdProvider;
import com.syratec.service.client.auth.ClientSecretProvider;

import java.util.Map;

/**
 * Creates an auth token provider from separately supplied client-id and client-secret providers
 * plus string parameters, so callers can plug in the credential exchange they need.
 */
public interface ClientCredentialsAuthTokenProviderFactory {
    AuthTokenProvider create(ClientIdProvider clientIdProvider, ClientSecretProvider clientSecretProvider, Map<String, String> params);
}
