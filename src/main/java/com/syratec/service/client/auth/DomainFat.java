package com.syratec.service.client.auth;

import lombok.Value;

/**
 * Freedom Access Token together with the organization it is exchanged for.
 */
@Value
public class DomainFat {
    String tokenId;
    String orgId;
}
