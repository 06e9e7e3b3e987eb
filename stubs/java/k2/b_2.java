/*
 * Stand-in for the bundled SOCKS server's access configuration: parallel lists of client
 * address ranges (c) and the user each range is for (d, null for anyone).
 */
package k2;

import java.net.InetAddress;
import java.util.Vector;

import j2.a_2;

public class b_2 {
    public final Vector<a_2> c = new Vector<>();
    public final Vector<String> d = new Vector<>();

    public synchronized boolean a(InetAddress client) {
        for (int i = 0; i < c.size(); i++) {
            if (d.get(i) == null && c.get(i).b(client)) {
                return true;
            }
        }
        return false;
    }
}
