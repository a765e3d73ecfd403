/*
 * Returns the Freedom Access Token that ExecutionContextHolder holds at the moment getToken is
 * called, so the result follows the current execution context rather than a stored value. The
 * nested factory, registered as contextFat, only logs its params and ignores them.
 */
package com.syratec.service.client.auth;

import com.syratec.service.commons.context.ExecutionContextHolder;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Uses Freedom Access Token from {@link ExecutionContextHolder}.
 *
 * @see ThreadContextDependent
 */
@Slf4j
public class ContextFatAuthTokenProvider implements ThreadContextDependent, AuthTokenProvider {
    @Override
    public String getToken() {
        return ExecutionContextHolder.get().getFreedomAccessToken();
    }

    @Slf4j
    public static class Factory implements AuthTokenProviderFactory {

        public static final String AUTH_TOKEN_PROVIDER_NAME = "contextFat";

        public AuthTokenProvider create(Map<String, String> params) {
            log.info("Create ContextFatAuthTokenProvider with params: {}", params);
            return new ContextFatAuthTokenProvider();
        }
    }
}
