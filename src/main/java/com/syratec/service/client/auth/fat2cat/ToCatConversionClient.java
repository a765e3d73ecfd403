package com.syratec.service.client.auth.fat2cat;

import com.syratec.service.client.auth.ser2cloudser.CloudAuthToken;

import java.io.IOException;

import retrofit2.Response;

/**
 * Asks the cloud auth service for a CAT in exchange for a FAT.
 *
 * @param <T> FAT abstraction
 */
@FunctionalInterface
public interface ToCatConversionClient<T> {
    Response<CloudAuthToken> request(T fat) throws IOException;
}
