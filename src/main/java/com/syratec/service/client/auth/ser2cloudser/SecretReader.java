package com.syratec.service.client.auth.ser2cloudser;

/**
 * Interface to read secrets from different sources
 */
public interface SecretReader {
    /**
     * Returns the raw secret bytes for the given project, key and version; parsing is left to the
     * caller.
     */
    byte[] getValue(String projectId, String secretKey, String version);
}
