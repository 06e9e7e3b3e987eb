/*
 * Stand-in for the bundled SOCKS server: serves SOCKS5 CONNECT on start(port) to the clients that the
 * configuration allows, carrying each connection through an HTTP CONNECT on the upstream proxy
 * upstreamHost:upstreamPort with upstreamCredentials. It serves until its serverSocket is closed.
 */
package socks;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import socks.server.IdentAuthenticator;

public class ProxyServer {
    public static String upstreamHost;
    public static int upstreamPort;
    public static UpstreamCredentials upstreamCredentials;

    public ServerSocket serverSocket;
    private final IdentAuthenticator config;

    public ProxyServer(IdentAuthenticator config) {
        this.config = config;
    }

    public void start(int port) throws IOException {
        serverSocket = new ServerSocket(port);
        try {
            while (true) {
                Socket client = serverSocket.accept();
                new Thread(() -> serve(client), "SOCKS client").start();
            }
        } catch (SocketException closed) {
            // Closing serverSocket ends the server.
        }
    }

    private void serve(Socket client) {
        try (Socket in = client) {
            DataInputStream reader = new DataInputStream(in.getInputStream());
            OutputStream writer = in.getOutputStream();
            if (!config.allows(in.getInetAddress()) || reader.readUnsignedByte() != 5) {
                return;
            }
            reader.skipBytes(reader.readUnsignedByte()); // the methods offered
            writer.write(new byte[] {5, 0}); // no authentication
            if (reader.readUnsignedByte() != 5 || reader.readUnsignedByte() != 1) {
                reply(writer, 7); // only CONNECT is served
                return;
            }
            reader.readUnsignedByte();
            String target = address(reader) + ":" + reader.readUnsignedShort();
            Socket upstream;
            try {
                upstream = connect(target);
            } catch (IOException e) {
                reply(writer, e instanceof ConnectException ? 5 : 1);
                return;
            }
            try (Socket out = upstream) {
                reply(writer, 0);
                Thread back = new Thread(() -> relay(out, in), "SOCKS relay");
                back.start();
                relay(in, out);
                back.join();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static String address(DataInputStream reader) throws IOException {
        int type = reader.readUnsignedByte();
        if (type == 3) {
            byte[] name = new byte[reader.readUnsignedByte()];
            reader.readFully(name);
            return new String(name, StandardCharsets.ISO_8859_1);
        }
        if (type != 1 && type != 4) {
            throw new IOException("address type " + type);
        }
        byte[] ip = new byte[type == 1 ? 4 : 16];
        reader.readFully(ip);
        String host = InetAddress.getByAddress(ip).getHostAddress();
        return type == 1 ? host : "[" + host + "]";
    }

    /** Opens the HTTP CONNECT tunnel to target through the upstream proxy. */
    private static Socket connect(String target) throws IOException {
        Socket upstream = new Socket(upstreamHost, upstreamPort);
        try {
            String request = "CONNECT " + target + " HTTP/1.1\r\nHost: " + target
                    + "\r\nProxy-Authorization: " + upstreamCredentials.basicAuthorization()
                    + "\r\n\r\n";
            upstream.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            InputStream response = upstream.getInputStream();
            String status = line(response);
            while (!line(response).isEmpty()) {
                // headers
            }
            if (!status.matches("HTTP/1\\.[01] 2\\d\\d.*")) {
                throw new IOException(status);
            }
            return upstream;
        } catch (IOException e) {
            upstream.close();
            throw e;
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new EOFException();
            }
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    private static void reply(OutputStream writer, int code) throws IOException {
        writer.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
    }

    private static void relay(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }
}
