package stubs.android;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Host stand-in for Android's local (Unix-domain) server socket, which Robolectric cannot create:
 * the JDK's Unix-domain channels, bound to a socket file named after the socket in a temporary
 * folder (see ShadowLocalSocket).
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel channel;

    /** The socket file of a local socket name */
    static Path pathOf(String name) throws IOException {
        Path folder = Path.of(System.getProperty("java.io.tmpdir"), "localsockets");
        Files.createDirectories(folder);
        return folder.resolve(name);
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        Path path = pathOf(name);
        Files.deleteIfExists(path);
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(UnixDomainSocketAddress.of(path));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = channel.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        channel.close();
    }
}
