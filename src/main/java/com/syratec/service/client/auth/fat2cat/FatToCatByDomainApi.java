package com.syratec.service.client.auth.fat2cat;

import com.syratec.service.client.auth.ser2cloudser.CloudAuthToken;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * FAT to CAT exchange endpoint of the cloud auth service for a given organization.
 */
public interface FatToCatByDomainApi {
    @POST("v1/fat/domain/token")
    Call<CloudAuthToken> getToken(@Header("Authorization") String fat, @Query("orgId") String orgId);
}
