/*
 * Static helpers that return ClientCredentialsAuthTokenProviderFactory lambdas bound to a service
 * name: one for the service-to-cloud-service exchange and one for provisioning.
 */
package com.syratec.service.client.auth.ser2cloudser;

import com.syratec.service.client.auth.provision.ProvisioningAuthTokenProviderFactory;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ClientCredentialsAuthUtils {

    /**
     * The returned lambda builds a new delegate factory on every call, so the providers it creates
     * share nothing through it.
     */
    public static ClientCredentialsAuthTokenProviderFactory createS2SBasedFactory(@NonNull String serviceName) {
        return (clientIdProvider, clientSecretProvider, params) ->
                new ServiceToCloudServiceAuthTokenProviderFactory(serviceName, clientIdProvider, clientSecretProvider)
                        .create(params);
    }

    public static ClientCredentialsAuthTokenProviderFactory createProvisioningBasedFactory(@NonNull String serviceName) {
        return (clientIdProvider, clientSecretProvider, params) ->
                new ProvisioningAuthTokenProviderFactory(serviceName, clientIdProvider, clientSecretProvider)
                        .create(params);
    }

}
