package com.syratec.service.commons.context;

/**
 * Stand-in for the execution context of the maker's commons library, which is not served:
 * the Freedom Access Token of the call being executed.
 */
public class ExecutionContext {
    private String freedomAccessToken;

    public String getFreedomAccessToken() {
        return freedomAccessToken;
    }

    public void setFreedomAccessToken(String freedomAccessToken) {
        this.freedomAccessToken = freedomAccessToken;
    }
}
