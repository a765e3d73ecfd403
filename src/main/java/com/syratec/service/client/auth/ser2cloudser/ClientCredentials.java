package com.syratec.service.client.auth.ser2cloudser;

import lombok.Data;

/**
 * Client credentials as they are stored in a secret.
 */
@Data
public class ClientCredentials {
    private String clientId;
    private String clientSecret;
}
