/*
 * Stand-in for the bundled SOCKS server's client address range: empty until a() opens it to
 * every address.
 */
package j2;

import java.net.InetAddress;

public class a_2 {
    private boolean all;

    public void a() {
        all = true;
    }

    public boolean b(InetAddress address) {
        return all;
    }
}
