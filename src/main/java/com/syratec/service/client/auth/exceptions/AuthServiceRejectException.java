package com.syratec.service.client.auth.exceptions;

import com.syratec.service.client.ServiceClientRuntimeException;

/**
 * The cloud auth service refused to issue a token.
 */
public class AuthServiceRejectException extends ServiceClientRuntimeException {

    public AuthServiceRejectException(String message) {
        super(message);
    }
}
