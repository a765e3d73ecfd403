/*
 * Supplies the client secret; tests show it is read per token request.
 */
package com.syratec.service.client.auth;

@FunctionalInterface
public interface ClientSecretProvider {
    String getClientSecret();
}
