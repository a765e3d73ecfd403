package com.syratec.service.client.auth.fat2cat;

import com.syratec.service.client.ServiceClientBuilder;
import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.auth.ser2cloudser.CloudAuthApiFactory;

import java.util.Map;

/**
 * Builds a client of a cloud auth service API from the same properties as {@link CloudAuthApiFactory}.
 * The API methods carry their own Authorization header.
 *
 * @param <T> API interface
 */
public class ApiFactory<T> {

    public T create(Map<String, String> properties, Class<T> apiClass) {
        CloudAuthApiFactory cloudAuthApiFactory = new CloudAuthApiFactory(properties, null, null);
        return apiClass.cast(new ServiceClientBuilder(cloudAuthApiFactory.getUrl(), apiClass.getName())
                .setHttpClientType(cloudAuthApiFactory.getClient())
                .setRequestDestination(RequestDestination.CLOUD)
                .build());
    }
}
