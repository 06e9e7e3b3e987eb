/*
 * Robolectric stand-in for LocalSocket: connects to the filesystem socket with Java's UNIX-domain
 * channel and writes there; the descriptors to send are recorded, not passed.
 */
package host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** The descriptors of the last write that carried any. */
    public static FileDescriptor[] sent;

    private SocketChannel channel;
    private FileDescriptor[] pending;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(endpoint.getName()));
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] descriptors) {
        pending = descriptors;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) {
            throw new IOException("not connected");
        }
        // Records the queued descriptors when the stream is fetched and never passes them;
        // Android's LocalSocket sends them with the next write.
        sent = pending;
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
