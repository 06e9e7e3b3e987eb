/*
 * Stand-in for the app's bundled native helper: exec starts a command line without waiting for
 * it, sendfd hands a descriptor to the process listening on a filesystem socket.
 */
package net.android.tunneling;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class System {
    /** Starts the command line, split on spaces; its output is discarded so that it never blocks. */
    public static void exec(String command) {
        try {
            new ProcessBuilder(command.trim().split(" +"))
                    .redirectErrorStream(true)
                    .redirectOutput(new File("/dev/null"))
                    .start();
        } catch (IOException ignored) {
        }
    }

    /** Sends fd over the filesystem socket at path: 0 when sent, -1 on failure. */
    public static int sendfd(int fd, String path) {
        try (ParcelFileDescriptor tun = ParcelFileDescriptor.fromFd(fd);
                LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
            socket.setFileDescriptorsForSend(new FileDescriptor[] {tun.getFileDescriptor()});
            socket.getOutputStream().write(42);
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
