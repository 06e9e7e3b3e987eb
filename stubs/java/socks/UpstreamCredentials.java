/*
 * Stand-in for the bundled SOCKS server's upstream credentials, "user:pass", sent as HTTP Basic.
 */
package socks;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class UpstreamCredentials {
    private final String credentials;

    public UpstreamCredentials(String credentials) {
        this.credentials = credentials;
    }

    public String basicAuthorization() {
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
