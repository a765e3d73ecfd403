package com.syratec.service.client;

/**
 * Unchecked failure of a service client or of its authorization.
 */
public class ServiceClientRuntimeException extends RuntimeException {

    public ServiceClientRuntimeException(String message) {
        super(message);
    }

    public ServiceClientRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
