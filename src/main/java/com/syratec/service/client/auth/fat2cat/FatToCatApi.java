package com.syratec.service.client.auth.fat2cat;

import com.syratec.service.client.auth.ser2cloudser.CloudAuthToken;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * FAT to CAT exchange endpoint of the cloud auth service.
 */
public interface FatToCatApi {
    @POST("v1/fat/token")
    Call<CloudAuthToken> getToken(@Header("Authorization") String fat);
}
