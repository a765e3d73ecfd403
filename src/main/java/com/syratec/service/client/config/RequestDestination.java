package com.syratec.service.client.config;

/**
 * Where the requests of a service client go.
 */
public enum RequestDestination {
    CLOUD
}
