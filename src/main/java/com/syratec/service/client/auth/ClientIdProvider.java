/*
 * Supplies the client id used for client-credentials token requests.
 */
package com.syratec.service.client.auth;

@FunctionalInterface
public interface ClientIdProvider {
    String getClientId();
}
