package com.xd.chat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * Starts stubs/server (the chat server stand-in) fresh for a test class, on the ports that the app's
 * string resources name, with a new copy of its seed data. One server runs on this machine at a time:
 * a file lock makes a second test JVM wait. Use as {@code @ClassRule public static StubServer server = new StubServer();}
 */
public class StubServer extends ExternalResource {
    private static final String PASS = "changeit";
    private static File keyStore;
    private RandomAccessFile lockFile;
    private FileLock lock;
    private Process process;
    public File data;

    @Override
    protected void before() throws Throwable {
        trustLocalhost();
        lockFile = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), "chat-stub-server.lock"), "rw");
        lock = lockFile.getChannel().lock();
        if (data == null) data = new File(Files.createTempDirectory("chat-stub").toFile(), "state.json");
        ProcessBuilder pb = new ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true);
        pb.environment().put("PORT", "3000");
        pb.environment().put("TLS_PORT", "3443");
        pb.environment().put("TLS_PFX", keyStore.getPath());
        pb.environment().put("TLS_PASS", PASS);
        pb.environment().put("DATA", data.getPath());
        process = pb.start();
        CountDownLatch up = new CountDownLatch(1);
        StringBuffer log = new StringBuffer();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    if (line.contains("listening")) up.countDown();
                    log.append(line).append('\n');
                    if (System.getProperty("stub.log") != null) System.out.println("[server] " + line);
                }
            } catch (IOException ignored) {
            }
            up.countDown();
        });
        reader.setDaemon(true);
        reader.start();
        if (!up.await(30, TimeUnit.SECONDS) || !process.isAlive()) throw new IllegalStateException("stub server did not start:\n" + log);
    }

    @Override
    protected void after() {
        process.destroy();
        try {
            process.waitFor(10, TimeUnit.SECONDS);
            lock.release();
            lockFile.close();
        } catch (Exception ignored) {
        }
    }

    /** A self-signed localhost key for the server's HTTPS port, trusted by this JVM (OkHttp, Picasso). */
    private static synchronized void trustLocalhost() throws Exception {
        if (keyStore != null) return;
        File file = new File(Files.createTempDirectory("chat-tls").toFile(), "localhost.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", PASS).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        keyStore = file;
    }
}
