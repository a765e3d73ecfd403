/*
 * Builds token providers that exchange a FAT for a CAT through a remote API and wrap the exchange
 * in a DynamicCatProvider. The one-argument create resolves the FAT source by the name in the
 * fatProvider property, from the FatProvider map or the DomainFat supplier map given at
 * construction. The domainBased property then picks the plain or the domain-scoped API together
 * with its matching source. The conversion function calls the API and turns non-success or
 * bodyless responses into ServiceClientRuntimeException. The maxCachedCatNumber property sets the
 * cache size passed to DynamicCatProvider.
 */
package com.syratec.service.client.auth.fat2cat;

import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthTokenProviderFactory;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.auth.DomainFat;
import com.syratec.service.client.auth.DynamicCatProvider;
import com.syratec.service.client.auth.FatProvider;
import com.syratec.service.client.auth.ser2cloudser.CloudAuthToken;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * FAT to CAT TokenProvider
 * <p>
 * Param 'fatProvider' is used for specification of the name of the FatProvider to be used for retrieving FAT.
 */
@Slf4j
public class FatToCatAuthTokenProviderFactory implements AuthTokenProviderFactory {
    public static final String AUTH_TOKEN_PROVIDER_NAME = "fat2cat";
    /**
     * Its value is the key looked up in both fatProviders and domainFatProviders.
     */
    public static final String FAT_PROVIDER_PROP_NAME = "fatProvider";
    /**
     * Read with Integer.parseInt when present; when absent, 0 is passed on.
     */
    public static final String MAX_CACHED_CAT_NUMBER_PROP_NAME = "maxCachedCatNumber";
    public static final String IS_DOMAIN_BASED_PROP_NAME = "domainBased";
    private static final String FAT_TO_CAT_ERROR_MESSAGE = "Unable to get FAT based CAT token";


    /**
     * Name-to-provider registry, never null after construction and empty when none was given.
     */
    private final Map<String, FatProvider> fatProviders;
    private final Map<String, Supplier<DomainFat>> domainFatProviders;


    public FatToCatAuthTokenProviderFactory() {
        this(null, null);
    }

    public FatToCatAuthTokenProviderFactory(Map<String, FatProvider> fatProviders) {
        this(fatProviders, null);
    }

    public FatToCatAuthTokenProviderFactory(Map<String, FatProvider> fatProviders, Map<String, Supplier<DomainFat>> domainFatProviders) {
        // Null maps become empty maps, so the lookups in getFatProvider and getDomainFatProvider
        // need no null checks of their own.
        this.fatProviders = (fatProviders != null) ? fatProviders : Collections.emptyMap();
        this.domainFatProviders = (domainFatProviders != null) ? domainFatProviders : Collections.emptyMap();
    }


    @Override
    public AuthTokenProvider create(Map<String, String> properties) {
        // Both lookups run whatever domainBased says, and either may yield null when the name is
        // missing or unknown.
        return create(properties, getFatProvider(properties), getDomainFatProvider(properties));
    }

    public AuthTokenProvider create(Map<String, String> properties, FatProvider fatProvider) {
        return create(properties, fatProvider, getDomainFatProvider(properties));
    }

    public AuthTokenProvider create(Map<String, String> properties, FatProvider fatProvider, Supplier<DomainFat> domainFatProvider) {
        // Boolean.parseBoolean gives false for null or any text other than "true" (case ignored),
        // so an absent property selects the plain FAT path.
        boolean isDomainBasedExchanger = Boolean.parseBoolean(properties.get(IS_DOMAIN_BASED_PROP_NAME));
        if (isDomainBasedExchanger) {
            ToCatConversionClient<DomainFat> fat2CatConversionClient = createDomainFat2CatConversionClient(properties);
            // The domain supplier is passed on as is; nothing here checks it for null.
            return createImpl(properties, domainFatProvider, createFat2CatConverterImpl(fat2CatConversionClient));
        }
        ToCatConversionClient<String> fat2CatConversionClient = createFatToCatConversionClient(properties);
        // The method reference evaluates fatProvider right away, so a null fatProvider throws
        // NullPointerException here when the plain path is taken.
        return createImpl(properties, fatProvider::getToken, createFat2CatConverterImpl(fat2CatConversionClient));
    }

    private <T> AuthTokenProvider createImpl(Map<String, String> properties, Supplier<T> fatProvider, Function<T, CloudAuthToken> toCatConverter) {
        log.info("Create FatToCatAuthTokenProvider with params: {}", properties);
        // An absent property leaves 0; a non-numeric value throws NumberFormatException from
        // Integer.parseInt.
        int maxCachedCatNumber = 0;
        if (properties.containsKey(MAX_CACHED_CAT_NUMBER_PROP_NAME)) {
            maxCachedCatNumber = Integer.parseInt(properties.get(MAX_CACHED_CAT_NUMBER_PROP_NAME));
        }
        return new DynamicCatProvider<>(
                "FAT based",
                toCatConverter,
                fatProvider,
                maxCachedCatNumber
        );
    }

    private ToCatConversionClient<String> createFatToCatConversionClient(Map<String, String> properties) {
        FatToCatApi fatToCatApi = new ApiFactory<FatToCatApi>().create(properties, FatToCatApi.class);
        // The FAT gets the AuthType.BEARER prefix, and the request runs only when the converter
        // invokes this client, not when the client is built.
        return (String fat) -> fatToCatApi.getToken(AuthType.BEARER.getPrefix() + fat).execute();
    }

    private ToCatConversionClient<DomainFat> createDomainFat2CatConversionClient(Map<String, String> properties) {
        FatToCatByDomainApi fatToCatByDomainApi = new ApiFactory<FatToCatByDomainApi>().create(properties, FatToCatByDomainApi.class);
        // The domain variant prefixes the token id the same way and also sends the org id taken
        // from the DomainFat.
        return (DomainFat domainFat) -> fatToCatByDomainApi.getToken(AuthType.BEARER.getPrefix() + domainFat.getTokenId(), domainFat.getOrgId()).execute();
    }

    private <T> Function<T, CloudAuthToken> createFat2CatConverterImpl(@NonNull ToCatConversionClient<T> fat2CatConversionClient) {
        return fat -> {
            try {
                Response<CloudAuthToken> response = fat2CatConversionClient.request(fat);
                CloudAuthToken cloudAuthToken = response.body();

                // A non-2xx status and a 2xx response with no body are both treated as failures.
                if (!response.isSuccessful() || cloudAuthToken == null) {
                    ResponseBody errorBody = response.errorBody();
                    // The log shows the error body text when there is one, otherwise the HTTP
                    // status message; the thrown exception carries only the fixed message.
                    log.error("{}: {}", FAT_TO_CAT_ERROR_MESSAGE, Objects.isNull(errorBody) ? response.message() : errorBody.string());
                    throw new ServiceClientRuntimeException(FAT_TO_CAT_ERROR_MESSAGE);
                }

                return cloudAuthToken;
            } catch (IOException e) {
                log.error(FAT_TO_CAT_ERROR_MESSAGE, e);
                throw new ServiceClientRuntimeException(FAT_TO_CAT_ERROR_MESSAGE, e);
            }
        };
    }

    private FatProvider getFatProvider(Map<String, String> properties) {
        // Null properties or a missing name give null instead of an exception.
        String fatProviderName = (properties != null) ? properties.get(FAT_PROVIDER_PROP_NAME) : null;
        return (fatProviderName != null) ? fatProviders.get(fatProviderName) : null;
    }

    private Supplier<DomainFat> getDomainFatProvider(Map<String, String> properties) {
        String fatProviderName = (properties != null) ? properties.get(FAT_PROVIDER_PROP_NAME) : null;
        return (fatProviderName != null) ? domainFatProviders.get(fatProviderName) : null;
    }
}
