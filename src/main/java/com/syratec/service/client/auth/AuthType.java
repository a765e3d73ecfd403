package com.syratec.service.client.auth;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Authorization scheme, with the prefix that goes before the token in the Authorization header.
 */
@Getter
@AllArgsConstructor
public enum AuthType {
    BASIC("Basic "),
    BEARER("Bearer ");

    private final String prefix;
}
