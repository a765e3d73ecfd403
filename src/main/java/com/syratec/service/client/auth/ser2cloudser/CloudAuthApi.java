package com.syratec.service.client.auth.ser2cloudser;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Client credentials token endpoints of the cloud auth service.
 */
public interface CloudAuthApi {
    @POST("v1/token")
    Call<CloudAuthToken> getToken(@Body CloudAuthTokenRequest request);

    @POST("v1/provisioning/token")
    Call<CloudAuthToken> getProvisioningToken(@Body CloudAuthTokenRequest request);
}
