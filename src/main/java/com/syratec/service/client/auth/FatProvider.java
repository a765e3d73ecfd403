package com.syratec.service.client.auth;

/**
 * Provides a Freedom Access Token.
 */
public interface FatProvider extends AuthTokenProvider {
}
