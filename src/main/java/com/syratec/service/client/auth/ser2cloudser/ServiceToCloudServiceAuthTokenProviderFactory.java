/*
 * Builds an AuthTokenProvider that obtains cloud auth tokens (CAT) for one named service. create
 * settles the client id and secret providers on a copy of this factory, builds a CloudAuthApi from
 * them and the params, and picks the token call by the tokenType param. It then wraps that call in
 * a SingleCatAuthTokenProvider, together with a retry delay and wait timeout also read from
 * params. Responses 401, 403 and 500 become AuthServiceRejectException, and IOException becomes
 * ServiceClientRuntimeException.
 */
package com.syratec.service.client.auth.ser2cloudser;

import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthTokenProviderFactory;
import com.syratec.service.client.auth.ClientIdProvider;
import com.syratec.service.client.auth.ClientSecretProvider;
import com.syratec.service.client.auth.SingleCatAuthTokenProvider;
import com.syratec.service.client.auth.exceptions.AuthServiceRejectException;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import retrofit2.Response;

@Slf4j
@AllArgsConstructor
public class ServiceToCloudServiceAuthTokenProviderFactory implements AuthTokenProviderFactory {

    public static final String AUTH_TOKEN_PROVIDER_NAME = "ser2cloudSer";
    public static final String SHORT_AUTH_TOKEN_PROVIDER_NAME = "s2s";
    /**
     * Fallback key for the retry delay, read only when retryDelayMillis is absent.
     */
    public static final String CAT_REFRESH_TIME_INTERVAL_MILLIS_PROP_NAME = "catRefreshTimeoutMillis";
    /**
     * Fallback key for the token wait timeout, read only when tokenWaitTimeoutMillis is absent.
     */
    public static final String CAT_WAIT_TIMEOUT_MILLIS_PROP_NAME = "catWaitTimeoutMillis";
    public static final String RETRY_DELAY_MILLIS_PROP_NAME = "retryDelayMillis";
    public static final String TOKEN_WAIT_TIMEOUT_MILLIS_PROP_NAME = "tokenWaitTimeoutMillis";

    /**
     * An absent value or service2service selects getToken, provisioning selects
     * getProvisioningToken, and any other value makes create throw.
     */
    public static final String CAT_TYPE_PROP_NAME = "tokenType";
    public static final String S2S_CAT_TYPE_PROP_VALUE = "service2service";
    public static final String PROVISIONING_CAT_TYPE_PROP_VALUE = "provisioning";

    @NonNull
    private final String serviceName;
    /**
     * Either provider may be null here, and configureProviders then builds it from params.
     */
    private ClientIdProvider clientIdProvider;
    private ClientSecretProvider clientSecretProvider;

    /**
     * Leaves both providers null, so every create call must find clientId and clientSecret in its
     * params or it throws.
     */
    @Deprecated
    public ServiceToCloudServiceAuthTokenProviderFactory(@NonNull String serviceName) {
        this.serviceName = serviceName;
    }

    public AuthTokenProvider create(Map<String, String> params) {
        log.debug("Create ServiceToCloudServiceAuthTokenProvider");
        // This must run before CloudAuthApiFactory, which receives both providers. It fills a copy,
        // so this factory keeps only the providers it was given.
        ServiceToCloudServiceAuthTokenProviderFactory configured =
                new ServiceToCloudServiceAuthTokenProviderFactory(serviceName, clientIdProvider, clientSecretProvider);
        configured.configureProviders(params);

        CloudAuthApi cloudAuthApi = new CloudAuthApiFactory(params, configured.clientIdProvider, configured.clientSecretProvider).create();
        // Chosen once per create call; each call of the returned supplier executes a new HTTP
        // request.
        CatSupplier catSupplier = getCatSupplier(params, cloudAuthApi);
        // The lambda is the token source that SingleCatAuthTokenProvider calls; it returns the
        // parsed body on success and null on a non-success code it does not reject.
        return new SingleCatAuthTokenProvider("Service2Service", () -> {
            try {
                Response<CloudAuthToken> result = catSupplier.get();

                CloudAuthToken cloudAuthToken = null;

                if (!result.isSuccessful()) {
                    log.error("Failed to get CAT token. Code={}, Message={}, ErrorBody={}",
                            result.code(),
                            result.message(),
                            result.errorBody());

                    // Only these three codes abort with a reject; for example a 404 or 503 is
                    // logged and the lambda returns null.
                    if (403 == result.code() || 401 == result.code() || 500 == result.code()) {
                        throw new AuthServiceRejectException("Failed to get CAT token. Code: " + result.code()
                                + " Message: " + result.message()
                                + " body: " + result.errorBody());
                    }
                }
                else {
                    // On success the body is returned as is, and it may itself be null if the
                    // response had no body.
                    cloudAuthToken = result.body();
                }
                return cloudAuthToken;
            }
            catch (IOException e) {
                throw new ServiceClientRuntimeException("Unable to get Service2Service CAT token", e);
            }
        }, getRetryDelay(params), getTokenWaitTimeout(params));

    }

    /**
     * retryDelayMillis wins over catRefreshTimeoutMillis, and null is passed on when neither is
     * set.
     */
    Long getRetryDelay(Map<String, String> params) {
        return getValueWithOrder(params, RETRY_DELAY_MILLIS_PROP_NAME, CAT_REFRESH_TIME_INTERVAL_MILLIS_PROP_NAME);
    }

    Long getTokenWaitTimeout(Map<String, String> params) {
        return getValueWithOrder(params, TOKEN_WAIT_TIMEOUT_MILLIS_PROP_NAME, CAT_WAIT_TIMEOUT_MILLIS_PROP_NAME);
    }

    /**
     * Example: params {catWaitTimeoutMillis="3000"} passed through getTokenWaitTimeout skips the
     * missing primary and returns 3000L. A non-numeric value makes Long.parseLong throw
     * NumberFormatException.
     */
    Long getValueWithOrder(Map<String, String> params, String primaryPropertyName, String secondaryPropertyName) {

        String value = params.get(primaryPropertyName);
        if (value != null) {
            return Long.parseLong(value);
        }

        value = params.get(secondaryPropertyName);
        if (value != null) {
            return Long.parseLong(value);
        }

        return null;
    }

    /**
     * Providers given to the constructor take precedence, and params only fill those still null.
     * create calls this on a copy, so each create call reads its own clientId and clientSecret.
     */
    private void configureProviders(Map<String, String> params) {
        if (clientIdProvider == null) {
            String clientId = params.get(CloudAuthApiFactory.CLIENT_ID_PROP_NAME);
            if (clientId == null) {
                throw new ServiceClientRuntimeException("There is no configuration for neither clientIdProvider nor clientId.");
            }
            // The lambda captures the string read now, so this provider returns the same clientId
            // on every call.
            clientIdProvider = () -> clientId;
        }
        if (clientSecretProvider == null) {
            String clientSecret = params.get(CloudAuthApiFactory.CLIENT_SECRET_PROP_NAME);
            if (clientSecret == null) {
                throw new ServiceClientRuntimeException("There is no configuration for neither clientSecretProvider nor clientSecret.");
            }
            clientSecretProvider = () -> clientSecret;
        }
    }

    private CatSupplier getCatSupplier(Map<String, String> params, CloudAuthApi cloudAuthApi) {
        String tokenType = params.get(CAT_TYPE_PROP_NAME);
        if (tokenType == null || Objects.equals(tokenType, S2S_CAT_TYPE_PROP_VALUE)) {
            // The request object is built once and reused by every supplier call.
            CloudAuthTokenRequest catRequest = new CloudAuthTokenRequest(serviceName);
            return () -> cloudAuthApi.getToken(catRequest).execute();
        }
        else if (Objects.equals(tokenType, PROVISIONING_CAT_TYPE_PROP_VALUE)) {
            CloudAuthTokenRequest catRequest = new CloudAuthTokenRequest(serviceName);
            return () -> cloudAuthApi.getProvisioningToken(catRequest).execute();
        }

        throw new ServiceClientRuntimeException("Unknown value " + tokenType + " for property " + CAT_TYPE_PROP_NAME);
    }

    /**
     * Like a Supplier, but it may throw the IOException that Retrofit's execute declares, which
     * the token lambda in create turns into ServiceClientRuntimeException.
     */
    interface CatSupplier {
        Response<CloudAuthToken> get() throws IOException;
    }
}
