/*
 * Builds a CloudAuthApi client aimed at the cloud auth service, authenticating with a Basic token
 * made from a client id and secret. The params map supplies the hostname, from which the base URL
 * is formed, and optionally the HTTP client type. Credentials are read from their providers inside
 * getBasicFixedToken, which is handed to the builder as the token provider rather than computed up
 * front.
 */
package com.syratec.service.client.auth.ser2cloudser;

import com.syratec.service.client.HttpClientType;
import com.syratec.service.client.ServiceClientBuilder;
import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.auth.ClientIdProvider;
import com.syratec.service.client.auth.ClientSecretProvider;
import com.syratec.service.client.config.RequestDestination;

import java.util.Base64;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@AllArgsConstructor
public class CloudAuthApiFactory {
    @Deprecated
    public static final String CLIENT_ID_PROP_NAME = "clientId";
    @Deprecated
    public static final String CLIENT_SECRET_PROP_NAME = "clientSecret";
    public static final String CLOUD_AUTH_HOSTNAME_PROP_NAME = "cloudAuthHostname";
    public static final String CLOUD_AUTH_CLIENT_HTTP_CLIENT_PROP_NAME = "cloudAuthHttpClient";
    /**
     * Appended to the hostname to form the base URL.
     */
    public static final String CLOUD_AUTH_SERVICE_BASE_URL = "cloudauthsvcs/";

    private Map<String, String> params;
    private ClientIdProvider clientIdProvider;
    private ClientSecretProvider clientSecretProvider;

    public CloudAuthApi create(){
        // The token provider is a method reference, so the Base64 token is produced whenever the
        // built client asks for it, not here.
        return (CloudAuthApi) new ServiceClientBuilder(getUrl(), CloudAuthApi.class.getName())
                .setHttpClientType(getClient())
                .setRequestDestination(RequestDestination.CLOUD)
                .setAuthType(AuthType.BASIC)
                .setAuthTokenProvider(this::getBasicFixedToken)
                .build();
    }

    public String getUrl(){
        String cloudAuthHostname = getValue(params, CLOUD_AUTH_HOSTNAME_PROP_NAME);
        // Null, empty or whitespace-only hostnames are rejected before any client is built.
        if(StringUtils.isBlank(cloudAuthHostname)){
            throw new ServiceClientRuntimeException("cloudAuthHostname property must be provided.");
        }

        return cloudAuthHostname.endsWith("/") ? cloudAuthHostname + CLOUD_AUTH_SERVICE_BASE_URL : cloudAuthHostname + "/" + CLOUD_AUTH_SERVICE_BASE_URL;
    }

    private String getBasicFixedToken() {
        // Id and secret are joined with a colon, as Basic authentication expects, and getBytes
        // uses the platform default charset.
        String basicToken = clientIdProvider.getClientId() + ":" + clientSecretProvider.getClientSecret();
        return Base64.getEncoder().encodeToString(basicToken.getBytes());
    }

    public HttpClientType getClient(){

        String specifiedHttpClient  = getValue(params, CLOUD_AUTH_CLIENT_HTTP_CLIENT_PROP_NAME);
        if(specifiedHttpClient != null){
            // valueOf needs the exact enum constant name and throws IllegalArgumentException for
            // anything else.
            return HttpClientType.valueOf(specifiedHttpClient);
        }
        log.warn("{} property wasn't found. Try to use default http client.", CLOUD_AUTH_CLIENT_HTTP_CLIENT_PROP_NAME);
        return HttpClientType.getDefault();
    }

    /**
     * Tolerates a null params map by returning null, which callers treat as an absent property.
     */
    private static String getValue(Map<String, String> params, String key){
        return params != null ? params.get(key) : null;
    }
}
