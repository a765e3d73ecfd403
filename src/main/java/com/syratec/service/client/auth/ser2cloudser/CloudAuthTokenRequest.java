/*
 * Immutable JSON request body whose grant_type is fixed to client_credentials and whose owner_id
 * is set for each request.
 */
package com.syratec.service.client.auth.ser2cloudser;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Value;

@Value
public class CloudAuthTokenRequest {
    @JsonProperty("grant_type")
    String grantType = "client_credentials";
    @JsonProperty("owner_id")
    String ownerId;
}
