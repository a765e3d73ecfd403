import com.syratec.service.client.auth.SingleCatAuthTokenProvider;
import com.syratec.service.client.auth.ser2cloudser.ServiceToCloudServiceAuthTokenProviderFactory;

import java.util.Map;

/**
 * A caller of the library: gets a service-to-service CAT from the cloud auth service and prints it.
 * Arguments: cloudAuthHostname, clientId, clientSecret.
 */
public class S2sExample {
    public static void main(String[] args) {
        try (SingleCatAuthTokenProvider provider = (SingleCatAuthTokenProvider)
                new ServiceToCloudServiceAuthTokenProviderFactory("example-service", () -> args[1], () -> args[2])
                        .create(Map.of("cloudAuthHostname", args[0]))) {
            System.out.println(provider.getToken());
        }
    }
}
