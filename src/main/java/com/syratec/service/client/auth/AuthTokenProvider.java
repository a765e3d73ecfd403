package com.syratec.service.client.auth;

/**
 * Provides the token a service client puts in the Authorization header of its calls.
 */
@FunctionalInterface
public interface AuthTokenProvider {
    String getToken();
}
