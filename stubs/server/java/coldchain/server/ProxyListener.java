/*
 * Part of the stand-in for the app's cloud server, which can't be had here (see CloudServer).
 * The network side: listens on 127.0.0.1 and takes what an HTTP proxy gets. Plain requests with
 * an absolute URI (http://cloud.example/iot/...) and CONNECT host:443 tunnels, which it ends
 * itself with TLS under the stand-in's certificate (cloud-standin.p12, a SAN for every host the
 * app names). Nothing is forwarded anywhere: every request is answered by CloudServer.handle.
 */
package coldchain.server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

final class ProxyListener {
    static final String KEY_STORE = "cloud-standin.p12";
    static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();

    private final CloudServer cloud;
    private final SSLContext tls;
    private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private ServerSocket listener;
    private ExecutorService workers;

    ProxyListener(CloudServer cloud) throws Exception {
        this.cloud = cloud;
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(loadKeyStore(), KEY_STORE_PASSWORD);
        // The first provider's TLS: under Robolectric that is Conscrypt, and the JDK's own TLS
        // can't start once Conscrypt is first.
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
    }

    static KeyStore loadKeyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = ProxyListener.class.getResourceAsStream(KEY_STORE)) {
            if (in == null) {
                throw new IOException(KEY_STORE + " is not on the class path");
            }
            store.load(in, KEY_STORE_PASSWORD);
        }
        return store;
    }

    int start(int port) throws IOException {
        listener = new ServerSocket();
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        workers = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "cloud-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        workers.execute(this::acceptLoop);
        return listener.getLocalPort();
    }

    void stop() {
        try {
            listener.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        workers.shutdownNow();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                sockets.add(socket);
                // Accepted while stop() ran, which may have closed the others without this one.
                if (listener.isClosed()) {
                    socket.close();
                    break;
                }
                workers.execute(() -> serve(socket));
            } catch (IOException e) {
                if (!listener.isClosed()) {
                    System.err.println("cloud stand-in: accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        Socket current = socket;
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String tunnelHost = null;
            while (true) {
                HttpRequest request = HttpRequest.read(in, tunnelHost);
                if (request == null) {
                    break;
                }
                if (request.method.equals("CONNECT")) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    // A client sends nothing more before it reads the 200, so nothing is buffered.
                    SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(
                            socket, request.host, socket.getPort(), true);
                    secure.setUseClientMode(false);
                    sockets.add(secure);
                    current = secure;
                    try {
                        secure.startHandshake();
                    } catch (SSLException e) {
                        System.err.println("cloud stand-in: TLS with " + request.host + " failed"
                                + " (does the client trust the stand-in's certificate?): " + e);
                        throw e;
                    }
                    in = new BufferedInputStream(secure.getInputStream());
                    out = secure.getOutputStream();
                    tunnelHost = request.host;
                    continue;
                }
                HttpReply reply = cloud.handle(request);
                String accept = request.header("Accept-Encoding");
                boolean keepAlive = request.keepAlive();
                reply.write(out, accept != null && accept.contains("gzip"), keepAlive);
                if (!keepAlive) {
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!current.isClosed()) {
                System.err.println("cloud stand-in: connection dropped: " + e);
            }
        } finally {
            try {
                current.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            sockets.remove(socket);
            sockets.remove(current);
        }
    }
}
