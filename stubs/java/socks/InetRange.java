/*
 * Stand-in for the bundled SOCKS server's client address range: empty until all() opens it to
 * every address.
 */
package socks;

import java.net.InetAddress;

public class InetRange {
    private boolean all;

    public void all() {
        all = true;
    }

    public boolean contains(InetAddress address) {
        return all;
    }
}
