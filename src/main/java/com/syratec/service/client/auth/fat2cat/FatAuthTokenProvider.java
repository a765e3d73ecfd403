/*
 * Hands out whatever FatHolder holds at the moment getToken is called, with a nested factory that
 * builds such providers under the name "fatHolder".
 */
package com.syratec.service.client.auth.fat2cat;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthTokenProviderFactory;
import com.syratec.service.client.auth.FatProvider;
import com.syratec.service.client.auth.ThreadContextDependent;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Simple implementation to get FAT from thread local storage.
 */
@Slf4j
@Deprecated
public class FatAuthTokenProvider implements ThreadContextDependent, FatProvider {

    /**
     * Nothing is cached, so each call returns the value present in FatHolder when that call runs.
     */
    @Override
    public String getToken(){
        return FatHolder.get();
    }

    /**
     * Factory for instantiating FatAuthTokenProvider for ThreadContextDependent Context.
     */
    public static class Factory implements AuthTokenProviderFactory {

        public static final String AUTH_TOKEN_PROVIDER_NAME = "fatHolder";

        @Override
        public AuthTokenProvider create(Map<String, String> properties){
            // The properties are only logged; every call returns a new provider whatever the map
            // contains.
            log.info("Create FatAuthTokenProvider with params: {}", properties);
            return new FatAuthTokenProvider();
        }
    }
}
