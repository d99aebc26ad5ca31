// Stand-in for the servers the app talks to, which can't be had here: the app's own server (API
// and meeting chat socket) and Qiniu's cloud storage. Starts them all on this machine, keeping
// everything in memory: AppApi on 127.0.0.1:8081, ChatSocket on 127.0.0.2:8081, QiniuCloud on
// 127.0.0.1:443 (HTTPS, uc.qbox.me) and 127.0.0.1:80 (upload and download).
package standin;

import java.net.InetSocketAddress;

public class StandInServers {
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        AppApi api = new AppApi();
        ChatSocket chat = new ChatSocket(new InetSocketAddress("127.0.0.2", 8081), api);
        chat.start();
        api.start(new InetSocketAddress("127.0.0.1", 8081));
        new QiniuCloud().start("127.0.0.1", 80, 443, System.getProperty("standin.keystore", "stubs/uc.qbox.me.jks"));
        chat.awaitStart();
        started = true;
        System.out.println("[stand-in] app API http://127.0.0.1:8081, chat ws://127.0.0.2:8081, "
                + "Qiniu https://127.0.0.1:443 and http://127.0.0.1:80");
    }

    public static void main(String[] args) throws Exception {
        start();
    }
}
