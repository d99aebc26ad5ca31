// Stand-in for the servers the app talks to, which can't be had here: the app's own server (API
// and meeting chat socket) and Qiniu's cloud storage. Starts them all on this machine, keeping
// everything in memory: AppApi on 127.0.0.1:8081 (HTTPS), ChatSocket on 127.0.0.2:8081 (WSS),
// QiniuCloud on 127.0.0.1:443 (HTTPS, uc.qbox.me) and 127.0.0.1:80 (upload and download). The
// TLS ones use the certificate in stubs/stand-in.jks, which names all their hosts. Java-WebSocket's
// own TLS server stalls on some connections, so TLS for the chat ends in front of it (tlsFront).
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServers {
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/stand-in.jks"))) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        AppApi api = new AppApi();
        ChatSocket chat = new ChatSocket(new InetSocketAddress("127.0.0.2", 8082), api);
        chat.start();
        tlsFront(ssl.getServerSocketFactory().createServerSocket(8081, 50, InetAddress.getByName("127.0.0.2")),
                new InetSocketAddress("127.0.0.2", 8082));
        api.start(new InetSocketAddress("127.0.0.1", 8081), ssl);
        new QiniuCloud().start("127.0.0.1", 80, 443, ssl);
        chat.awaitStart();
        started = true;
        System.out.println("[stand-in] app API https://127.0.0.1:8081, chat wss://127.0.0.2:8081, "
                + "Qiniu https://127.0.0.1:443 and http://127.0.0.1:80");
    }

    // Takes each TLS connection and relays its bytes both ways to the plain server behind it.
    private static void tlsFront(ServerSocket front, InetSocketAddress behind) {
        daemon(() -> {
            while (true) {
                Socket outside = front.accept();
                Socket inside = new Socket(behind.getAddress(), behind.getPort());
                daemon(() -> relay(outside, inside));
                daemon(() -> relay(inside, outside));
            }
        });
    }

    private static void relay(Socket from, Socket to) throws IOException {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        }
    }

    private interface Work {
        void run() throws IOException;
    }

    private static void daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (IOException e) {
                // the connection is gone; both sockets are closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        start();
    }
}
