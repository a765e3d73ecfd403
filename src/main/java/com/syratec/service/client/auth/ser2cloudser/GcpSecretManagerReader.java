/*
 * Reads secret payloads from Google Cloud Secret Manager as raw bytes. The no-argument constructor
 * creates its own SecretManagerServiceClient and wraps any IOException in an unchecked exception.
 * The generated all-arguments constructor accepts an existing client instead. Each getValue call
 * builds the full resource name from project, secret and version and makes one access request.
 */
package com.syratec.service.client.auth.ser2cloudser;

import com.syratec.service.client.ServiceClientRuntimeException;
import com.google.cloud.secretmanager.v1.AccessSecretVersionRequest;
import com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.google.cloud.secretmanager.v1.SecretManagerServiceClient;
import com.google.cloud.secretmanager.v1.SecretVersionName;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
public class GcpSecretManagerReader implements SecretReader {
    private final SecretManagerServiceClient secretManager;

    public GcpSecretManagerReader() {
        try {
            this.secretManager = SecretManagerServiceClient.create();
        } catch (IOException e) {
            log.error("Unable to instantiate GcpSecretManagerReader", e);
            throw new ServiceClientRuntimeException("Unable to instantiate GcpSecretManagerReader", e);
        }
    }

    @Override
    public byte[] getValue(String projectId, String secretKey, String version) {
        // SecretVersionName formats the resource path; for example project "p", key "k" and
        // version "latest" give "projects/p/secrets/k/versions/latest".
        String name = SecretVersionName.of(projectId, secretKey, version).toString();
        AccessSecretVersionRequest request =
                AccessSecretVersionRequest.newBuilder()
                        .setName(name)
                        .build();
        AccessSecretVersionResponse response = secretManager.accessSecretVersion(request);

        // The payload bytes are returned without decoding, leaving the charset to the caller.
        return response.getPayload().getData().toByteArray();
    }
}
