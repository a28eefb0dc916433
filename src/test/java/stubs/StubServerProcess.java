/*
 * Test helper for the stand-in backend (stubs/server/StubServer.java), not the real service: starts the stand-in
 * server once per test JVM, in a JVM of its own (a JDK HttpsServer inside a Robolectric JVM breaks SunJSSE).
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StubServerProcess {
    private static final int PORT = 443;
    private static final long TIMEOUT_MS = 30_000;
    private static Process process;

    private StubServerProcess() {}

    /** Starts the server unless this JVM already did, or something already listens on port 443. */
    public static synchronized void start() throws IOException, InterruptedException {
        if ((process != null && process.isAlive()) || listening()) {
            return;
        }
        File base = new File(System.getProperty("basedir", System.getProperty("user.dir")));
        // the truststore lies beside the server's keystore in <build folder>/stub-tls (see the pom)
        String trust = System.getProperty("javax.net.ssl.trustStore");
        File tls = trust != null ? new File(trust).getAbsoluteFile().getParentFile() : new File(base, "target/stub-tls");
        File state = new File(tls.getParentFile(), "stub-server");
        Files.createDirectories(state.toPath());
        File log = new File(state, "server.log");
        process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/server/StubServer.java",
                String.valueOf(PORT), new File(tls, "server.p12").getPath(), "changeit", state.getPath())
                .directory(base).redirectErrorStream(true).redirectOutput(log).start();
        Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!Files.readAllLines(log.toPath(), StandardCharsets.ISO_8859_1).contains("ready")) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                process.destroy();
                throw new IOException("stand-in server did not start; its output (" + log + "):\n"
                        + Files.readString(log.toPath(), StandardCharsets.ISO_8859_1));
            }
            Thread.sleep(100);
        }
    }

    /** Stops the server this JVM started, for the tests that need no server reachable. */
    public static synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
