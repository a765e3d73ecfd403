package com.syratec.service.client.auth;

/**
 * A token provider that can be asked for a newly obtained token.
 */
public interface ForcedAuthTokenProvider extends AuthTokenProvider {
    String getTokenForced();
}
