/*
 * Drives MainActivity through AppHost as a user would, then checks what the services left behind:
 * intents, notifications, config files, pid files, listening ports, the recorded VPN builder and
 * the daemons running from AppHost.BIN. Each test fills the form with fill, presses buttons, and
 * polls with await, because the daemons come up after the press returns. open clears the shadows'
 * static records and hooks the status TextView so every status text is kept in order. killDaemons
 * runs after every test so that the next one starts with no daemon alive. listening and daemons
 * probe the real machine through TCP connects and /proc.
 */
package com.rensavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Spinner;
import android.widget.TextView;

import com.rensavio.Services.DigitalResistanceService;
import com.rensavio.Services.ProxyVPNService;
import com.vpnvpn.client.R;

import host.AppHost;
import host.ShadowLocalSocket;
import host.ShadowVpnServiceBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of the app, each from MainActivity as a user drives it, with the daemons of stubs/bin.
 * Test names stay short: Robolectric names the files dir after the test, and the sock_file path in
 * it must fit a UNIX socket address (108 bytes).
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private AppHost host;
    private File files;
    /**
     * Only texts set after open adds the listener; the EVENT_NOTCONNECTED delivered while AppHost
     * was built is not in it.
     */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void open() {
        // These static fields outlive a test; clearing them makes the null checks below speak for
        // this test alone.
        ShadowVpnServiceBuilder.established = null;
        ShadowLocalSocket.sent = null;
        host = new AppHost();
        files = host.app.getFilesDir();
        ((TextView) host.screen.get().findViewById(R.id.status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { statuses.add(s.toString()); }
        });
    }

    @After
    public void killDaemons() throws Exception {
        // Runs the pkill in AppHost.BIN with -9 and the pattern "lib", then waits until daemons()
        // counts none, so a failed test cannot leave processes holding ports for the next one.
        new ProcessBuilder(new File(AppHost.BIN, "pkill").getPath(), "-9", "lib").start().waitFor();
        await(() -> daemons() == 0, "daemons still running");
    }

    /**
     * mode is a spinner position: 0 SpeedPlus, 1 stunnel, 2 Telegram, as MainActivity reads them.
     * The fixed values are the ones the asserts look for, for example "pp" and "op" in
     * ssr-vpn.conf.
     */
    private void fill(int mode, String port) {
        ((Spinner) host.screen.get().findViewById(R.id.mode)).setSelection(mode);
        host.type(R.id.server, "127.0.0.1");
        host.type(R.id.port, port);
        host.type(R.id.username, "alice");
        host.type(R.id.password, "secret");
        host.type(R.id.encryption, "aes-256-cfb");
        host.type(R.id.protocol, "origin");
        host.type(R.id.protocol_param, "pp");
        host.type(R.id.obfs, "plain");
        host.type(R.id.obfs_param, "op");
    }

    @Test
    public void screenForm() {
        fill(0, "8388");
        // Clicks directly instead of host.press, which would accept consent and run the service;
        // here the started intent is only inspected.
        host.screen.get().findViewById(R.id.connect).performClick();
        assertNull("no start before consent", shadowOf(host.app).getNextStartedService());
        // Answering the pending consent activity with RESULT_OK reaches onActivityResult, which
        // starts the service.
        shadowOf(host.screen.get()).receiveResult(
                shadowOf(host.screen.get()).getNextStartedActivityForResult().intent, MainActivity.RESULT_OK, null);

        Intent intent = shadowOf(host.app).getNextStartedService();
        assertEquals(ProxyVPNService.class.getName(), intent.getComponent().getClassName());
        assertEquals("CONNECT", intent.getStringExtra("EVENT_KEY"));
        assertEquals("CONNECT_SPEEDPLUS", intent.getStringExtra("MODE_KEY"));
        // The port text "8388" arrives as an int extra.
        assertEquals(8388, intent.getIntExtra("REMOTE_PORT", 0));
        assertEquals("secret", intent.getStringExtra("REMOTE_PASSWORD"));
        assertEquals("op", intent.getStringExtra("REMOTE_OBFS_PARAM"));
        assertEquals("pp", intent.getStringExtra("REMOTE_PROTOCOL_PARAM"));
    }

    @Test
    public void telegramProxy() throws Exception {
        fill(2, "9443");
        host.press(R.id.connect);
        File pid = new File(files, "stunnel-telegram.pid");
        // The pid file and the listener on 8001 come from the stunnel daemon that
        // DigitalResistanceService starts, so both are polled.
        await(pid::exists, "stunnel wrote no pid file");
        await(() -> listening(8001), "stunnel does not accept on 8001");
        Notification notification = host.notification();
        assertEquals("VPN Client", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Service is Running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The first action links to t.me with the server field and local port 8001.
        assertEquals(Uri.parse("https://t.me/socks?server=127.0.0.1&port=8001"),
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getData());

        host.press(R.id.disconnect);
        // The pid file is already gone once the press returns, while the process may take longer
        // to exit; that is why await follows.
        assertFalse(pid.exists());
        // AppHost clears notifications only when the service stopped itself, so this also shows
        // that DISCONNECT made it stop.
        assertNull("notification gone", host.notification());
        await(() -> daemons() == 0, "stunnel still running");
    }

    @Test
    public void speedPlusVpn() throws Exception {
        fill(0, "8388");
        host.press(R.id.connect);
        // host.press idles the main looper, so the EVENT_SUCCESS callback has already reached the
        // status line.
        assertEquals("EVENT_SUCCESS", host.status());
        for (int port : new int[] {5080, 7053, 8053}) {
            await(() -> listening(port), "nothing listens on " + port);
        }
        String ssr = Files.readString(new File(files, "ssr-vpn.conf").toPath());
        // The form's obfs and protocol params must reach the ssr config next to each other in this
        // key order, with local SOCKS port 5080.
        assertTrue(ssr, ssr.contains("\"obfs_param\": \"op\", \"protocol_param\": \"pp\"") && ssr.contains("\"local_port\": 5080"));
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.established;
        // The builder recorded at establish must route everything and keep the app's own package
        // outside the VPN.
        assertEquals(List.of("0.0.0.0/0"), tun.routes);
        assertEquals(List.of(host.app.getPackageName()), tun.disallowedApplications);
        assertEquals(MainActivity.class.getName(),
                shadowOf(tun.configureIntent).getSavedIntent().getComponent().getClassName());
        // A non-null value shows the tun descriptor was handed to the filesystem socket.
        assertNotNull("descriptor sent to tun2socks", ShadowLocalSocket.sent);

        // Android calls onRevoke when the VPN permission is taken away; the teardown must then
        // match a Disconnect.
        host.vpn.onRevoke();
        host.idle();
        assertTorndown();
    }

    @Test
    public void stunnelVpn() throws Exception {
        // A TLS HTTP CONNECT proxy on a free loopback port plays the remote server on its own
        // thread and records the request lines it reads.
        ServerSocket proxy = tlsServer();
        List<String> requests = new ArrayList<>();
        Thread remote = new Thread(() -> serveProxy(proxy, requests));
        remote.start();
        fill(1, String.valueOf(proxy.getLocalPort()));
        host.press(R.id.connect);
        assertEquals("EVENT_SUCCESS", host.status());
        await(() -> listening(8093) && listening(8053), "stunnel or dns not up");

        // The name is left unresolved, so it travels to the proxy as text that serveProxy can
        // match.
        Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 5080));
        try (Socket client = new Socket(socks)) {
            client.setSoTimeout(5000);
            client.connect(InetSocketAddress.createUnresolved("peer.test", 7));
            new PrintWriter(client.getOutputStream(), true).println("ping");
            // The echoed "ping" shows the bytes crossed the whole chain to serveProxy and back.
            assertEquals("ping", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
        }
        assertEquals("CONNECT peer.test:7 HTTP/1.1", requests.get(0));
        // Expects the header value "Basic YWxpY2U6c2VjcmV0", which is "alice:secret" in Base64.
        assertTrue(requests.contains("Proxy-Authorization: Basic "
                + Base64.getEncoder().encodeToString("alice:secret".getBytes())));
        // serveProxy answers 403 for any other target; Java's SOCKS client reports the failed
        // reply as a SocketException.
        assertThrows("refused upstream", SocketException.class,
                () -> new Socket(socks).connect(InetSocketAddress.createUnresolved("denied.test", 7)));

        host.press(R.id.disconnect);
        // Closing proxy makes accept throw, which ends serveProxy's loop and its thread.
        proxy.close();
        assertTorndown();
        // Port 5080 must be free after Disconnect, which shows the in-process SOCKS server closed
        // its socket.
        assertFalse("socks server closed", listening(5080));
    }

    @Test
    public void statusLine() throws Exception {
        // The service answers registration with its current state before any press.
        assertEquals("answered at bind", "EVENT_NOTCONNECTED", host.status());
        // No daemons in this folder: tun2socks never takes the descriptor.
        host.app.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("empty").toString();
        fill(0, "8388");
        host.press(R.id.connect);
        // Exactly two texts in this order: the failed hand-off, then the disconnected state.
        assertEquals(List.of("EVENT_ERROR", "EVENT_NOTCONNECTED"), statuses);
        assertFalse(host.vpn.isConnected());

        host.screen.destroy();
        host.vpn.killProcesses();
        // After destroy the activity is unregistered, so whatever killProcesses reports adds
        // nothing, and the count stays 2.
        assertEquals("unregistered when the screen goes", 2, statuses.size());
    }

    @Test
    public void commandBranches() {
        Intent unknown = new Intent().putExtra("EVENT_KEY", "CONNECT").putExtra("MODE_KEY", "CONNECT_OTHER");
        host.vpn.onStartCommand(unknown, 0, 1);
        host.vpn.onStartCommand(new Intent().putExtra("MODE_KEY", "CONNECT_STUNNEL"), 0, 1);
        // An unknown mode and a missing EVENT_KEY together yield a single EVENT_NOTCONNECTED, and
        // neither builds a tun nor writes the stunnel config.
        assertEquals(List.of("EVENT_NOTCONNECTED"), statuses);
        assertNull("no tun", ShadowVpnServiceBuilder.established);
        assertFalse(new File(files, "stunnel-vpn.conf").exists());

        // Built directly rather than through host.press, so AppHost does not destroy it when it
        // stops.
        DigitalResistanceService telegram = Robolectric.buildService(DigitalResistanceService.class).create().get();
        // CONNECT with no MODE_KEY posts no foreground notification.
        telegram.onStartCommand(new Intent().putExtra("EVENT_KEY", "CONNECT"), 0, 1);
        assertNull("default mode posts nothing", shadowOf(telegram).getLastForegroundNotification());
        telegram.onStartCommand(new Intent().putExtra("MODE_KEY", "CONNECT_STUNNEL"), 0, 1);
        assertTrue(shadowOf(telegram).isStoppedBySelf());
    }

    /**
     * The shared end state after a disconnect or a revoke: the status line, the service's own
     * flag, no daemons, and no pid file in either the files dir or the cache dir.
     */
    private void assertTorndown() throws Exception {
        assertEquals("EVENT_NOTCONNECTED", host.status());
        assertFalse(host.vpn.isConnected());
        await(() -> daemons() == 0, "daemons still running");
        for (File dir : new File[] {files, host.app.getCacheDir()}) {
            assertEquals("pid files left", List.of(), List.of(dir.list((parent, name) -> name.endsWith(".pid"))));
        }
    }

    /** An HTTP CONNECT proxy behind TLS that echoes a line for peer.test and forbids any other target. */
    private static void serveProxy(ServerSocket proxy, List<String> requests) {
        while (!proxy.isClosed()) {
            // Each connection serves one CONNECT. The header lines up to the blank line are
            // recorded, then the proxy answers 200 and echoes one line for peer.test, or 403 for
            // anything else.
            try (Socket tunnel = proxy.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(tunnel.getInputStream()));
                PrintWriter out = new PrintWriter(tunnel.getOutputStream(), true);
                String connect = in.readLine();
                // A client that closes early gives a null line, and isEmpty then throws; the catch
                // below ends that connection like any other failure.
                for (String line = connect; !line.isEmpty(); line = in.readLine()) {
                    requests.add(line);
                }
                // The trailing space keeps "CONNECT peer.test:70 " from matching.
                boolean peer = connect.startsWith("CONNECT peer.test:7 ");
                out.print(peer ? "HTTP/1.1 200 Connection established\r\n\r\n" : "HTTP/1.1 403 Forbidden\r\n\r\n");
                out.flush();
                if (peer) {
                    // Echoes just one line, then the try closes the tunnel.
                    out.println(in.readLine());
                }
            } catch (Exception closed) {
                // proxy closed
            }
        }
    }

    private static ServerSocket tlsServer() throws Exception {
        File store = File.createTempFile("proxy", ".p12");
        // createTempFile only reserves a unique name; keytool refuses to use an existing empty
        // file as a keystore, so the file is deleted first.
        store.delete();
        // Needs keytool on the PATH; it writes an RSA key pair with a self-signed CN=localhost
        // certificate, and the store and key both use the password "secret".
        new ProcessBuilder("keytool", "-genkeypair", "-keystore", store.getPath(), "-storepass", "secret",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-alias", "proxy").start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        // Port 0 takes any free port, with a backlog of 5, bound to loopback only.
        return tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    private static boolean listening(int port) {
        // A completed TCP connect counts as listening; the socket closes at once.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Processes started from stubs/bin, as its pkill finds them. */
    private static long daemons() {
        // Each numeric /proc entry is a process, and its cmdline begins with the executable path.
        // A process that exits mid-scan fails the read and is not counted.
        File[] processes = new File("/proc").listFiles((dir, name) -> name.matches("\\d+"));
        return Arrays.stream(processes).filter(process -> {
            try {
                return Files.readString(new File(process, "cmdline").toPath()).startsWith(AppHost.BIN + "/lib");
            } catch (Exception gone) {
                return false;
            }
        }).count();
    }

    private static void await(BooleanSupplier condition, String message) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart (about 5 s), then checks once more so a condition met
        // during the last sleep still passes.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(message, condition.getAsBoolean());
    }
}
