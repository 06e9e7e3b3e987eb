/*
 * Runs a VPN that routes device traffic through a tun2socks process into one of two proxy chains
 * chosen by a CONNECT intent. CONNECT_SPEEDPLUS starts libssr as the SOCKS endpoint on
 * mTun2SocksPort, plus a second libssr tunnel on mDnsTunnelPort that pdnsd on mDnsPort forwards
 * to. CONNECT_STUNNEL starts stunnel on mStunnelPort, a TCP-only pdnsd, and an in-process SOCKS
 * server on mTun2SocksPort that relays to stunnel. startVPN then builds the tun, launches
 * tun2socks on it and hands over the tun descriptor through a Unix socket, reporting events to a
 * registered callback. Each helper writes a config and a "-vpn.pid" file under the files
 * directory, and killProcesses reads those to tear everything down.
 */
package com.rensavio.Services;

import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import builder.VpnBuilderConfigurator;

import callback.ServiceCallback;

import com.rensavio.MainActivity;
import com.vpnvpn.client.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.Locale;

import net.android.tunneling.System;

import socks.InetRange;
import socks.ProxyServer;
import socks.UpstreamCredentials;
import socks.server.IdentAuthenticator;

public class ProxyVPNService extends VpnService {
    private final String mTag = "VPNSERVICE";
    /**
     * Returned to clients that bind without the VPN service action.
     */
    private final IBinder mBinder = new VpnBinder();

    /**
     * Tun interface from establish(). It is closed before a new one replaces it and in
     * killProcesses.
     */
    private ParcelFileDescriptor mConnection = null;
    /**
     * Becomes true only once the tun descriptor has been handed to tun2socks; reset by
     * killProcesses and onRevoke.
     */
    private boolean isConnected = false;
    /**
     * Cast to MainActivity wherever it is used, so a registered callback of any other class throws
     * ClassCastException.
     */
    private ServiceCallback mCallback;



    // Various Port Configurations
    private final int mDnsPort = 8053;
    /**
     * SOCKS port tun2socks connects to. libssr serves it in SPEEDPLUS mode and SocksRunnable
     * serves it in STUNNEL mode.
     */
    private final int mTun2SocksPort = 5080;
    /**
     * Local port of the libssr tunnel instance, used as pdnsd's upstream in SPEEDPLUS mode.
     */
    private final int mDnsTunnelPort = 7053;
    /**
     * stunnel's loopback accept port, and the upstream that SocksRunnable relays to.
     */
    private final int mStunnelPort = 8093;

    // Some Constants:
    private final String mShadowsocksRConfig = "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": \"%s\", \"method\":\"%s\", \"timeout\": 600, \"protocol\": \"%s\", \"obfs\": \"%s\", \"obfs_param\": \"%s\", \"protocol_param\": \"%s\"}";

    // Input Arguments
    private int mRemotePort = 0;
    private String mRemoteServer = "";
    private String mRemoteEncryption = "";
    private String mUsername = "";
    private String mPassword = "";
    /**
     * Null until the first CONNECT arrives.
     */
    private String mMode;
    private String mRemotePassword = "";
    private String mRemoteProtocol = "";
    private String mRemoteProtocolParam = "";
    private String mRemoteObfs = "";
    private String mRemoteObfsParam = "";

    /**
     * Appends every argument followed by one space, so {"bin", "-u"} becomes "bin -u " with a
     * trailing space.
     */
    private String makeCommand(String[] args) {
        String command = "";
        for (int i = 0; i < args.length; i++) {
            command += args[i] + " ";
        }
        return command;
    }

    /**
     * <h1> startSpeedPlusTunnel </h1>
     * Run ShadowsocksR DNS-Tunnel - ssr-tunnel
     */
    private void startSpeedPlusTunnel() {
        // local_port is mDnsTunnelPort, so this instance listens where startTunneledDns points
        // pdnsd.
        String ssrConfig = String.format(Locale.ENGLISH, mShadowsocksRConfig, mRemoteServer, mRemotePort, mDnsTunnelPort, mRemotePassword,
                mRemoteEncryption, mRemoteProtocol, mRemoteObfs, mRemoteObfsParam, mRemoteProtocolParam);

        // Print to Config file
        File configFile = new File(getFilesDir() + "/ssr-tunnel.conf");
        printToFile(configFile, ssrConfig);

        // Execute Command
        String[] commands = new String[7];
        commands[0] = getApplicationInfo().nativeLibraryDir + "/libssr.so";
        commands[1] = "-u";
        commands[2] = "-c";
        commands[3] = getFilesDir() + "/ssr-tunnel.conf";
        commands[4] = "-f";
        // The pid file name makes killProcesses find this process under "ssr-tunnel".
        commands[5] = getFilesDir() + "/ssr-tunnel-vpn.pid";
        // Flag and target sit in one element; makeCommand's spacing turns them into two tokens.
        commands[6] = "-L 208.67.222.222:53";

        String execCommand = makeCommand(commands);
        Log.d("VPNSERVICE", execCommand);
        System.exec(execCommand);
        Log.v(mTag, "[+] SpeedPlus Tunnel Has been Started.");
    }
    /***
     * <h1> StartTunneledDns</h1>
     * Run DNS daemon on port 8053 and forwards requests to 7053 (SpeedPlus Tunneled)
     */
    private void startTunneledDns() {
        String pdnsdConfig = "global {\n" +
                " perm_cache = 2048;\n" +
                " cache_dir = \"%s\";\n" +
                " server_ip = 0.0.0.0;\n" +
                " server_port = %d;\n" +
                " query_method = udp_tcp;\n" +
                " run_ipv4 = on;\n" +
                " min_ttl = 15m;\n" +
                " max_ttl = 1w;\n" +
                " timeout = 10;\n" +
                " daemon = on;\n" +
                " pid_file = \"%s\";\n" +
                "}\n" +
                "server {\n" +
                " label = \"local-server\";\n" +
                " ip = 127.0.0.1;\n" +
                " port = %d;\n" +
                " timeout = 3;\n" +
                "}\n" +
                "rr {\n" +
                " name=localhost;\n" +
                " reverse=on;\n" +
                " a=127.0.0.1;\n" +
                " owner=localhost;\n" +
                " soa=localhost,root.localhost,42,86400,900,86400,86400;\n" +
                "}\n";
        // The placeholders are filled in order: cache directory, listen port mDnsPort, pid path,
        // and upstream port mDnsTunnelPort on 127.0.0.1.
        pdnsdConfig = String.format(Locale.ENGLISH, pdnsdConfig, getFilesDir(), mDnsPort, getFilesDir() + "/pdnsd-vpn.pid", mDnsTunnelPort);

        // Print the Configuration
        File configFile = new File(getFilesDir() + "/pdnsd-vpn.conf");
        printToFile(configFile, pdnsdConfig);

        // Run the Daemon
        String command = getApplicationInfo().nativeLibraryDir + "/libpdnsd.so" + " -c " + getFilesDir() + "/pdnsd-vpn.conf";
        System.exec(command);

        Log.v(mTag, "[+] DNS Daemon has been Started.");
        Log.v(mTag, command);
    }
    /***
     * <h1> startSpeedPlusDaemon </h1>
     * Run ShadowsocksR normal mode
     */
    private void startSpeedPlusDaemon() {
        // local_port is mTun2SocksPort, so in this mode libssr itself is the SOCKS server
        // tun2socks uses.
        String ssrConfig = String.format(Locale.ENGLISH, mShadowsocksRConfig, mRemoteServer, mRemotePort, mTun2SocksPort, mRemotePassword,
                mRemoteEncryption, mRemoteProtocol, mRemoteObfs, mRemoteObfsParam, mRemoteProtocolParam);

        // Print to Config file
        File configFile = new File(getFilesDir() + "/ssr-vpn.conf");
        printToFile(configFile, ssrConfig);

        // Execute Command
        String[] commands = new String[6];
        commands[0] = getApplicationInfo().nativeLibraryDir + "/libssr.so";
        commands[1] = "-u";
        commands[2] = "-c";
        commands[3] = getFilesDir() + "/ssr-vpn.conf";
        commands[4] = "-f ";
        // ssr-vpn.pid matches the "ssr" entry in killProcesses.
        commands[5] = getFilesDir() + "/ssr-vpn.pid";

        String execCommand = makeCommand(commands);
        Log.d("VPNSERVICE", execCommand);
        System.exec(execCommand);
        Log.v(mTag, "[+] SpeedPlus Has been Started.");
    }
    /***
     * <h1> startStunnelDaemon </h1>
     * Run STunnel Daemon
     */
    private void startStunnelDaemon() {
        String stunnelConfig = "pid = %s\n"
                + "[proxy]\n"
                + "accept = 127.0.0.1:%d\n"
                + "connect = %s:%d\n"
                + "client = yes\n";
        // Listens on loopback mStunnelPort and writes stunnel-vpn.pid, which killProcesses reads
        // for "stunnel".
        stunnelConfig = String.format(Locale.ENGLISH, stunnelConfig, getFilesDir() + "/stunnel-vpn.pid", mStunnelPort, mRemoteServer, mRemotePort);

        // Print Stunnel Config to file
        File configFile = new File(getFilesDir() + "/stunnel-vpn.conf");
        printToFile(configFile, stunnelConfig);

        // Establish Connection
        String command = getApplicationInfo().nativeLibraryDir + "/libstunnel.so " + getFilesDir() + "/stunnel-vpn.conf";
        System.exec(command);

        Log.v(mTag, "[+] Stunnel Daemon has been Started.");
        Log.v(mTag, command);
    }
    /***
     * <h1> startStunnelDns</h1>
     * Run DNS daemon on port 8053 and forwards requests over TCP to the upstream DNS servers
     */
    private void startStunnelDns() {
        // Only four placeholders appear: perm_cache, cache_dir, server_port and pid_file. The
        // upstream servers are fixed in the text and queried over TCP only.
        String pdnsConfig = "global {\n" +
                " perm_cache = %d;\n" +
                " cache_dir = \"%s\";\n" +
                " server_ip = 0.0.0.0;\n" +
                " server_port = %d;\n" +
                " query_method = tcp_only;\n" +
                " run_ipv4 = on;\n" +
                " min_ttl = 15m;\n" +
                " max_ttl = 1d;\n" +
                " timeout = 5;\n" +
                " daemon = on;\n" +
                " pid_file = \"%s\";\n" +
                "}\n" +
                "server {\n" +
                " label =\"opendns\";\n" +
                " ip = 208.67.222.222;\n" +
                " port = 5353;\n" +
                " proxy_only = on; timeout = 5;\n" +
                "}\n" +
                "server {\n" +
                " label =\"adguard\";\n" +
                " ip = 176.103.130.130;\n" +
                " port = 5353;\n" +
                " proxy_only = on; timeout = 5;\n" +
                "}\n" +
                "server {\n" +
                " label =\"special\";\n" +
                " ip = 208.67.220.220;\n" +
                " port = 443;\n" +
                " proxy_only = on; timeout = 5;\n" +
                "}\n" +
                "rr {\n" +
                " name=localhost;\n" +
                " reverse=on;\n" +
                " a=127.0.0.1;\n" +
                " owner=localhost;\n" +
                " soa=localhost,root.localhost,42,86400,900,86400,86400;\n" +
                "}\n";
        pdnsConfig = String.format(Locale.ENGLISH, pdnsConfig, 2048, getFilesDir(), mDnsPort, getFilesDir() + "/pdnsd-vpn.pid");

        // Print the Configuration
        File configFile = new File(getFilesDir() + "/pdnsd-vpn.conf");
        // Uses the same config and pid paths as startTunneledDns, so one killProcesses entry
        // covers pdnsd in either mode.
        printToFile(configFile, pdnsConfig);

        // Run the Daemon
        String command = getApplicationInfo().nativeLibraryDir + "/libpdnsd.so -c " + getFilesDir() + "/pdnsd-vpn.conf";
        System.exec(command);

        Log.v(mTag, command);
        Log.v(mTag, "[+] DNS Daemon Has been Started.");
    }
    /***
     * <h1> StartSocksDaemon</h1>
     * Tries to kill old JSocks Process to Run new Daemon
     */
    private void startSocksDaemon() {
        // Closes the previous server's socket and interrupts its thread before a new SocksRunnable
        // is started on the same mTun2SocksPort. An exception other than IOException skips to the
        // outer catch.
        try {
            if (mJsocksThread != null && mJsocksRunnable != null) {
                ProxyServer server = mJsocksRunnable.server;
                try {
                    ServerSocket serverSocket = server.serverSocket;
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                } catch (IOException ioException) {
                }
                mJsocksThread.interrupt();
                mJsocksThread = null;
            }
        } catch (Exception e) {

        }

        // The credentials are formatted as "user:pass" inside run and used for the upstream hop to
        // stunnel.
        mJsocksRunnable = new SocksRunnable(mUsername, mPassword);
        mJsocksThread = new Thread(mJsocksRunnable, "JSocks Thread");
        mJsocksThread.start();
    }
    /***
     * <h1> startVPN</h1>
     * Establishes tun2socks connections
     */
    private void startVPN() {
        mBuilder = new VpnService.Builder();

        mBuilder.setSession("NiceVPN").setMtu(1500).addAddress("26.26.26.1", 24).addDnsServer("4.2.2.4");
        try {
            // Excluding this package also excludes the helper binaries it launches under its uid,
            // so their connections to the server bypass the tun. A failure is reported as
            // EVENT_LOG and setup continues.
            mBuilder.addDisallowedApplication(this.getPackageName());
            VpnBuilderConfigurator.configure(this, mBuilder);
        } catch(Exception e) {
            this.notifyCallback(e.getMessage(), "EVENT_LOG");
        }


        // loading GFW routes
        String[] networks = getResources().getStringArray(R.array.gfw_route);
        try {
            this.mBuilder.addRoute("0.0.0.0", 0);
        } catch (Exception e) {
            this.mBuilder.addRoute("8.8.0.0", 16);
            for (int i = 0; i < networks.length; i++) {
                String address = networks[i];
                String[] gfw_ip = address.split("/");
                this.mBuilder.addRoute(gfw_ip[0], Integer.parseInt(gfw_ip[1]));
            }
        }

        // A tun left from an earlier session is closed before it is replaced.
        try {
            if (mConnection != null) {
                mConnection.close();
            }
        } catch (Exception ignored) {
        }
        try {
            // establish returns null when the user has not granted VPN consent, and that path
            // tears the helpers down below.
            mConnection = mBuilder.establish();
        } catch (IllegalStateException e) {
            this.notifyCallback(e.getMessage(), "EVENT_ERROR");
            this.mConnection = null;
        }

        // Without a tun, the helpers started in onStartCommand are killed, which also stops the
        // service.
        if (mConnection == null) {
            this.killProcesses();
            return;
        }

        Log.v(mTag, "[+] tun2socks Daemon has been Started.");

        // Sending Sock-FM
        int fd = mConnection.getFd();
        File sockFile = new File(getFilesDir().getPath(), "sock_file");
        // A stale socket file is removed so tun2socks can bind the path again; rm -rf is the
        // fallback when delete fails.
        if (sockFile.exists() && !sockFile.delete()) {
            System.exec("rm -rf " + sockFile.getAbsolutePath());
        }

        String[] commands = new String[12];
        commands[0] = getApplicationInfo().nativeLibraryDir + "/libtun2socks.so";
        commands[1] = "--netif-ipaddr 26.26.26.2";
        commands[2] = "--netif-netmask 255.255.255.0";
        commands[3] = String.format(Locale.ROOT, "--socks-server-addr 127.0.0.1:%d", mTun2SocksPort);
        commands[4] = String.format(Locale.ROOT, "--tunfd %d", fd);
        commands[5] = "--tunmtu 1500";
        commands[6] = "--loglevel 5";
        // tun2socks-vpn.pid matches the "tun2socks" entry in killProcesses.
        commands[7] = String.format("--pid %s/tun2socks-vpn.pid", (this.getFilesDir().getPath()));
        commands[8] = "--logger stdout";
        commands[9] = "--enable-udprelay";
        commands[10] = String.format("--sock-path %s", sockFile.getAbsolutePath());
        // DNS is sent to the tun address on mDnsPort, which pdnsd answers because it binds
        // 0.0.0.0.
        commands[11] = String.format(Locale.ENGLISH, "--dnsgw %s:%d", "26.26.26.1", mDnsPort);
        String tun2sock = makeCommand(commands);
        Log.d("Tun2socks", tun2sock);
        System.exec(tun2sock);

        // Five attempts, each preceded by a 500 ms sleep, give tun2socks at least 2.5 seconds to
        // create sock_file.
        boolean fdSent = this.sendFd(new FileDescriptor[] {mConnection.getFileDescriptor()}, sockFile, 5);

        if (fdSent) {
            isConnected = true;
            this.notifyCallback("TUN2SOCKS ESTABLISHED", "EVENT_SUCCESS");
        } else {
            // Disconnect Requires Action.
            isConnected = false;
            this.notifyCallback("Unable to send FD", "EVENT_ERROR");
            this.killProcesses();
            this.stopSelf();
        }
    }
    /**
     * <h1> KillProcesses
     * Kills Processes that we use them.
     */
    public void killProcesses() {
        String[] processes = { "ss-local", "ss-tunnel", "pdnsd", "tun2socks", "stunnel", "ssr", "ssr-tunnel" };
        String pidFile = "-vpn.pid";

        for (String process : processes) {
            try {
                // File pidFile
                File filePidFile = new File(getFilesDir() + "/" + process + pidFile);

                // Parse Pid and Kill It!
                String pidLine;
                try (BufferedReader reader = new BufferedReader(new FileReader(filePidFile))) {
                    pidLine = reader.readLine();
                }
                // A non-numeric line throws here and skips the delete, leaving the pid file in
                // place.
                Integer pid = Integer.valueOf(pidLine);
                assert pid != null;
                android.os.Process.killProcess(pid);
                System.exec("kill -9 " + pid);

                // Delete File
                if (!filePidFile.delete()) {
                    System.exec("rm -rf " + filePidFile.getAbsolutePath());
                }
            } catch (Exception e) {
            } finally {
                System.exec("pkill -9 " + process);
            }
        }

        /* JSocks Server */  {
                // A null runnable or server throws into the empty catch; finally still clears both
                // fields so a later startSocksDaemon starts fresh.
                try {
                    ProxyServer server = mJsocksRunnable.server;
                    try {
                        ServerSocket serverSocket = server.serverSocket;
                        if (serverSocket != null) {
                            serverSocket.close();
                        }
                    } catch (IOException ioException) {
                    }
                    mJsocksThread.interrupt();
                } catch (Exception e) {
                } finally {
                    mJsocksThread = null;
                    mJsocksRunnable = null;
                }
        }
        try {
            if (mConnection != null) {
                mConnection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mConnection = null;
        isConnected = false;
        this.stopSelf();
        this.notifyCallback("", "EVENT_NOTCONNECTED");
    }
    /**
     * <h1> OnStartCommand </h1>
     *     Recall Service with Different Args/Intent.
     * @param intent receiving action intent
     * @param flags -
     * @param startid -
     * @return START_STICKY
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startid) {
        if (intent == null || intent.getExtras() == null)
            return START_STICKY;

        Bundle data = intent.getExtras();
        assert data != null;
        // A bundle without EVENT_KEY is treated as DISCONNECT.
        String event = data.getString("EVENT_KEY", "DISCONNECT");
        assert event != null;

        if (event.equals("CONNECT")) {
            // Without MODE_KEY this service defaults to CONNECT_STUNNEL.
            mMode = data.getString("MODE_KEY", "CONNECT_STUNNEL");
            mRemoteServer = data.getString("REMOTE_SERVER");
            mRemotePort = data.getInt("REMOTE_PORT");

            if (mMode.equals("CONNECT_SPEEDPLUS")) {
                mRemoteEncryption = data.getString("REMOTE_ENCRYPTION");
                mRemotePassword = data.getString("REMOTE_PASSWORD");
                mRemoteObfs = data.getString("REMOTE_OBFS");
                mRemoteObfsParam = data.getString("REMOTE_OBFS_PARAM");
                mRemoteProtocol = data.getString("REMOTE_PROTOCOL");
                mRemoteProtocolParam = data.getString("REMOTE_PROTOCOL_PARAM");

                // Run!
                startSpeedPlusDaemon();
                startSpeedPlusTunnel();
                startTunneledDns();
            }

            else if (mMode.equals("CONNECT_STUNNEL")) {
                mUsername = data.getString("LOCAL_USERNAME");
                mPassword = data.getString("LOCAL_PASSWORD");
                startStunnelDaemon();
                startStunnelDns();
                startSocksDaemon();
            }

            else {
                // An unknown mode returns after mRemoteServer and mRemotePort have already been
                // overwritten, without starting any process.
                return START_STICKY;
            }
            // startVPN runs only after the mode's helpers have been launched, so tun2socks has a
            // SOCKS port and a DNS port to use.
            startVPN();
        }

            // if the package sent us "DISCONNECT" key, stop the service.
        else if (event.equals("DISCONNECT")) {
            killProcesses();
        }
        return START_STICKY;
    }
    /**
     * <h1> OnBind
     *  Called when Main App registers to the service. You should
     *  return the object as IBinder
     *
     * @param intent input Intent
     * @return IBinder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and must get VpnService's own binder; other
        // binds get VpnBinder.
        String action = intent != null ? intent.getAction() : null;
        if (VpnService.SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        }
        return mBinder;
    }
    /**
     * <h1> OnRevoke
     *   Calls when another VPN app intercepts our Network-Stream
     *
     */
    @Override
    public void onRevoke() {
        super.onRevoke();
        // killProcesses already clears isConnected and stops the service.
        killProcesses();
        isConnected = false;
    }

    // Builder
    private Builder mBuilder;

    // Jsocks Thread and it's Runnable
    private Thread mJsocksThread;
    private SocksRunnable mJsocksRunnable;
    /**
     *  <h1> VPNBinder </h1>
     *    Our Custom Binder.
     */
    public final class VpnBinder extends Binder {
        /**
         * Gives a bound client a direct reference to this service for registerCallback and
         * isConnected.
         */
        public ProxyVPNService getService() {
            return ProxyVPNService.this;
        }
    }

    /**
     *  <h1> Socks-Runnable </h1>
     *  Runs the local SOCKS server that forwards to the stunnel port.
     */
    public final class SocksRunnable implements Runnable {
        public String username;
        public String password;
        public ProxyServer server; // Socks-Server
        public SocksRunnable(String username, String password) {
            this.username = username;
            this.password = password;
        }
        @Override
        public void run() {
            String mUsername = this.username;
            String mPassword = this.password;
            try {
                // One host range, on which all() is called, is paired with a null user entry; the
                // lock on conf guards both additions.
                IdentAuthenticator conf = new IdentAuthenticator();
                InetRange range = new InetRange();
                range.all();
                synchronized (conf) {
                    conf.hosts.addElement(range);
                    conf.users.addElement(null);
                }
                server = new ProxyServer(conf); //sockServer
                String authString = String.format("%s:%s", mUsername, mPassword);
                // The upstream host, port and credentials are static on ProxyServer, so they are
                // shared process-wide and are set before start.
                ProxyServer.upstreamHost = "127.0.0.1";
                ProxyServer.upstreamPort = mStunnelPort;
                ProxyServer.upstreamCredentials = new UpstreamCredentials(authString);
                // Any failure, such as the port still being bound, is printed and the thread ends.
                server.start(mTun2SocksPort);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    // Registers The Callback.
    public void registerCallback(ServiceCallback callback) {
        // The new callback immediately receives the current state, so a freshly bound activity
        // shows the right status.
        mCallback = callback;
        boolean isConnected = this.isConnected();
        ((MainActivity) mCallback).onServiceEvent((isConnected ? "EVENT_SUCCESS" : "EVENT_NOTCONNECTED"));
    }
    // Unregister the callback.
    public void unregisterCallback() {
        mCallback = null;
    }

    /**
     * Only the event name reaches the activity; msg is not passed on.
     */
    private void notifyCallback(String msg, String event) {
        if (mCallback == null) return;
        ((MainActivity) mCallback).onServiceEvent(event);
    }

    public boolean isConnected() {
        return isConnected;
    }


    /**
     * Creates or truncates the file. If it cannot be opened, the trace is printed and the caller
     * goes on to launch the daemon.
     */
    private void printToFile(File configFile, String config) {
        try {
            PrintWriter printWriter = new PrintWriter(configFile);
            printWriter.println(config);
            printWriter.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
    public boolean sendFd(int tunFd)  {
        {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        int tries = 0;
        // Retries without delay: the seventh consecutive failure (tries 6) returns false, after a
        // single 500 ms wait at the start.
        while (System.sendfd(tunFd, getFilesDir().getPath() + "/sock_file") == -1) {
            if (tries > 5) return false;
            tries += 1;
        }
        return true;
    }


    /**
     * Each attempt sleeps 500 ms, connects to the filesystem socket, attaches the descriptors and
     * writes one byte, which carries them as ancillary data. After max failures the socket is
     * closed and false is returned.
     */
    public static boolean sendFd(FileDescriptor[] FDs, File tunfile, int max)  {
        int tries = 0;
        LocalSocketAddress localSocketAddress = new LocalSocketAddress(tunfile.getAbsolutePath(),
                LocalSocketAddress.Namespace.FILESYSTEM);
        LocalSocket localSocket = new LocalSocket();
        while (tries < max) {
            try {
                Thread.sleep(500);
                localSocket.connect(localSocketAddress);
                localSocket.setFileDescriptorsForSend(FDs);
                localSocket.getOutputStream().write(42);
                localSocket.close();
                return true;
            } catch (Exception e) {
                tries++;
            }
        }
        try {
            localSocket.close();
        } catch (IOException ignored) {
        }
        return false;
    }
}
