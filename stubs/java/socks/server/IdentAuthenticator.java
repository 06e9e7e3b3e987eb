/*
 * Stand-in for the bundled SOCKS server's access configuration: parallel lists of client
 * address ranges (hosts) and the user each range is for (users, null for anyone).
 */
package socks.server;

import java.net.InetAddress;
import java.util.Vector;

import socks.InetRange;

public class IdentAuthenticator {
    public final Vector<InetRange> hosts = new Vector<>();
    public final Vector<String> users = new Vector<>();

    public synchronized boolean allows(InetAddress client) {
        for (int i = 0; i < hosts.size(); i++) {
            if (users.get(i) == null && hosts.get(i).contains(client)) {
                return true;
            }
        }
        return false;
    }
}
