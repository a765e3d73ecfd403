/*
 * Checks three simple token providers, each built through its factory from a params map. One
 * returns a static token taken from the token param. One reads a FAT from the calling thread's
 * execution context, and one reads it from FatHolder.
 */
package com.syratec.service.client.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.auth.fat2cat.FatAuthTokenProvider;
import com.syratec.service.client.auth.fat2cat.FatHolder;
import com.syratec.service.commons.context.ExecutionContextHolder;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class AuthTokenProvidersTest {

    @Test
    void staticTokenIsTheConfiguredOneAndRequired() {
        AuthTokenProvider provider = new StaticAuthTokenProvider.Factory().create(Map.of("token", "static-1"));
        assertEquals("static-1", provider.getToken());

        StaticAuthTokenProvider.Factory factory = new StaticAuthTokenProvider.Factory();
        // Without a token param the factory fails at create, not later at getToken.
        assertThrows(ServiceClientRuntimeException.class, () -> factory.create(Map.of()));
    }

    @Test
    void contextFatIsTheCallingThreadsToken() throws Exception {
        AuthTokenProvider provider = new ContextFatAuthTokenProvider.Factory().create(Map.of());
        ExecutionContextHolder.get().setFreedomAccessToken("fat-main");
        // supplyAsync runs on a pool thread with its own context, so the same provider instance
        // returns that thread's FAT there and the main thread's FAT here.
        CompletableFuture<String> otherThread = CompletableFuture.supplyAsync(() -> {
            ExecutionContextHolder.get().setFreedomAccessToken("fat-other");
            return provider.getToken();
        });

        assertEquals("fat-other", otherThread.get());
        assertEquals("fat-main", provider.getToken());
    }

    @Test
    void fatHolderTokenIsTheHeldOne() {
        // FatHolder is thread-local, so the value must be set on the thread that calls getToken.
        FatHolder.set("fat-held");
        AuthTokenProvider provider = new FatAuthTokenProvider.Factory().create(Map.of());
        assertEquals("fat-held", provider.getToken());
    }
}
