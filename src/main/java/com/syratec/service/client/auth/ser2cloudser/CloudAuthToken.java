package com.syratec.service.client.auth.ser2cloudser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Cloud Auth Token as the cloud auth service issues it, plus the times set locally by
 * {@link com.syratec.service.client.auth.CatExpirationVerifier}.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudAuthToken {
    @JsonProperty("access_token")
    private String accessToken;
    /**
     * Token lifetime in seconds.
     */
    @JsonProperty("expires_in")
    private long expiresIn;
    /**
     * Wall-clock millis when the token expires.
     */
    @JsonIgnore
    private long expirationTimestamp;
    /**
     * Millis from receipt until the token should be refreshed.
     */
    @JsonIgnore
    private Long refreshOffset;
}
