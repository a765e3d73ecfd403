/*
 * Returns one fixed token string given at construction. The nested factory, named staticToken,
 * takes that string from the token entry of its params map.
 */
package com.syratec.service.client.auth;

import com.syratec.service.client.ServiceClientRuntimeException;

import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Provides a statically configured CAT/FAT token
 */
@Slf4j
@RequiredArgsConstructor
@Deprecated
public class StaticAuthTokenProvider implements AuthTokenProvider {
    @NonNull
    private final String token;

    @Override
    public String getToken() {
        return token;
    }

    @Slf4j
    public static class Factory implements AuthTokenProviderFactory {

        public static final String AUTH_TOKEN_PROVIDER_NAME = "staticToken";
        public static final String STATIC_TOKEN_PROP_NAME = "token";

        public AuthTokenProvider create(Map<String, String> params) {
            String token = params.get(STATIC_TOKEN_PROP_NAME);
            // Checking here turns a missing token entry into a ServiceClientRuntimeException
            // instead of the NullPointerException from the Lombok @NonNull field check. An empty
            // string still passes.
            if (token == null) {
                throw new ServiceClientRuntimeException("token must be specified");
            }
            log.info("Created StaticAuthTokenProvider");
            return new StaticAuthTokenProvider(token);
        }
    }
}
