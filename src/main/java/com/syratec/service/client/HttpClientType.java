package com.syratec.service.client;

/**
 * HTTP client implementation a service client is built on.
 */
public enum HttpClientType {
    OKHTTP;

    public static HttpClientType getDefault() {
        return OKHTTP;
    }
}
