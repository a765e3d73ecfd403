/*
 * Adapts ServiceToCloudServiceAuthTokenProviderFactory so that each provider it creates requests
 * the provisioning CAT type. The constructor builds a single delegate from the service name and
 * the credential providers. Each create call copies the caller's parameters, sets the CAT type
 * entry in the copy and hands the copy to that delegate.
 */
package com.syratec.service.client.auth.provision;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthTokenProviderFactory;
import com.syratec.service.client.auth.ClientIdProvider;
import com.syratec.service.client.auth.ClientSecretProvider;
import com.syratec.service.client.auth.ser2cloudser.ServiceToCloudServiceAuthTokenProviderFactory;

import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

/**
 * Factory for creation client credential based authorization token providers
 */
public class ProvisioningAuthTokenProviderFactory implements AuthTokenProviderFactory {
    public static final String AUTH_TOKEN_PROVIDER_NAME = "provisioning";
    private final ServiceToCloudServiceAuthTokenProviderFactory factory;

    public ProvisioningAuthTokenProviderFactory(@NonNull String serviceName, @NonNull ClientIdProvider clientIdProvider, @NonNull ClientSecretProvider clientSecretProvider) {
        factory = new ServiceToCloudServiceAuthTokenProviderFactory(serviceName, clientIdProvider, clientSecretProvider);
    }

    public AuthTokenProvider create(Map<String, String> params) {
        // Copying leaves the caller's map untouched and allows a read-only map to be passed; any
        // CAT type the caller set is overwritten. A null map throws NullPointerException from the
        // HashMap constructor.
        Map<String, String> extraParams = new HashMap<>(params);
        extraParams.put(ServiceToCloudServiceAuthTokenProviderFactory.CAT_TYPE_PROP_NAME,
                ServiceToCloudServiceAuthTokenProviderFactory.PROVISIONING_CAT_TYPE_PROP_VALUE);
        return factory.create(extraParams);
    }
}
