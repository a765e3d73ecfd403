/*
 * Turns a base URL and an API interface name into a working Retrofit proxy. The setters record the
 * settings, and build then reads them all at once. build loads the interface and assembles an
 * OkHttp client, adding an Authorization interceptor only when a token provider is set. Retrofit
 * with Jackson then turns the interface's annotated methods into HTTP calls.
 */
package com.syratec.service.client;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.config.RequestDestination;

import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Builds a Retrofit client of the named API interface on OkHttp with Jackson.
 * When an {@link AuthTokenProvider} is set, every call carries
 * {@code Authorization: <auth type prefix><token>} with the token read at call time.
 */
@Slf4j
@Setter
@Accessors(chain = true)
public class ServiceClientBuilder {
    private final String url;
    private final String apiClassName;
    /**
     * Appears only in the debug log; the client is OkHttp whatever this holds.
     */
    private HttpClientType httpClientType = HttpClientType.getDefault();
    private RequestDestination requestDestination;
    /**
     * Must be set whenever authTokenProvider is, because the interceptor calls
     * authType.getPrefix() on every request.
     */
    private AuthType authType;
    private AuthTokenProvider authTokenProvider;

    public ServiceClientBuilder(String url, String apiClassName) {
        this.url = url;
        this.apiClassName = apiClassName;
    }

    public Object build() {
        Class<?> apiClass;
        try {
            apiClass = Class.forName(apiClassName);
        } catch (ClassNotFoundException e) {
            throw new ServiceClientRuntimeException("Unknown API class " + apiClassName, e);
        }
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        if (authTokenProvider != null) {
            // Runs on every request, so the token is fetched per call rather than once at build;
            // header() replaces any Authorization already on the request, e.g. BEARER with token
            // abc gives Bearer abc.
            httpClient.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("Authorization", authType.getPrefix() + authTokenProvider.getToken())
                    .build()));
        }
        log.debug("Build {} client for {} on {} to {}", apiClassName, url, httpClientType, requestDestination);
        // Retrofit's baseUrl rejects a URL whose path does not end in a slash; the proxy comes
        // back typed Object, so callers cast it to the API class.
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(httpClient.build())
                .addConverterFactory(JacksonConverterFactory.create())
                .build()
                .create(apiClass);
    }
}
