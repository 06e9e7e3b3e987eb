/*
 * Stand-in for the bundled SOCKS server's upstream credentials, "user:pass", sent as HTTP Basic.
 */
package i2;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class a_2 {
    private final String credentials;

    public a_2(String credentials) {
        this.credentials = credentials;
    }

    public String a() {
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
