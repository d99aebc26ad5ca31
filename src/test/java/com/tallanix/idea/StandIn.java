package com.tallanix.idea;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The stand-in servers of stubs/server for tests: started once per test JVM, unless something
 * already answers on 127.0.0.1:8081 (the servers started by hand, for example).
 */
public final class StandIn {
    private StandIn() {
    }

    public static void start() throws Exception {
        if (answers()) {
            return;
        }
        // Loaded by the system class loader, outside Robolectric's sandboxes, so that all
        // sandboxes of this JVM share one set of servers and data.
        ClassLoader system = ClassLoader.getSystemClassLoader();
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        thread.setContextClassLoader(system);
        try {
            Class.forName("standin.StandInServers", true, system).getMethod("start").invoke(null);
        } finally {
            thread.setContextClassLoader(before);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 8081), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The verification code the stand-in last "sent" to this phone. */
    public static String verificationCode(String phone) throws Exception {
        try (InputStream in = new URL("https://server.example:8081/stand_in/verification_code/" + phone).openStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(answer).getJSONObject("data").getString("verification_code");
        }
    }

    /** Runs the main Looper until done holds, for at most about 20 seconds of real time. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out waiting for background work");
        }
    }
}
