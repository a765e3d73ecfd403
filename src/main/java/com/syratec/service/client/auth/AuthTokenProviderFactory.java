package com.syratec.service.client.auth;

import java.util.Map;

/**
 * Creates an {@link AuthTokenProvider} from its configuration params.
 */
public interface AuthTokenProviderFactory {
    AuthTokenProvider create(Map<String, String> params);
}
