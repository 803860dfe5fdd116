package de.weldetia.stashcat_api;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: starts the stand-in messaging server (stubs/server, class stubserver.Main) as its
 * own process on free loopback ports, with the test class path, and stops it again. One server
 * serves one test class: start it in @BeforeClass, stop it in @AfterClass.
 * <p>
 * The test JVM trusts its TLS certificate through javax.net.ssl.trustStore (surefire's argLine);
 * the client is pointed at it only through the host settings and ApiSettings.setServerKey.
 */
public final class StandInServer implements AutoCloseable {

    private final Process process;
    private final Map<String, String> info = new HashMap<>();

    private StandInServer(String seed) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> cmd = new ArrayList<>();
        cmd.add(java);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        String keyStore = System.getProperty("standin.keystore");
        if (keyStore != null) {
            cmd.add("-Dstandin.keystore=" + keyStore);
        }
        cmd.add("stubserver.Main");
        File log = new File("target/stand-in-server/server.log");
        log.getParentFile().mkdirs();
        File keyOut = File.createTempFile("server-key", ".pem", log.getParentFile());
        keyOut.deleteOnExit();
        cmd.add("--key-out");
        cmd.add(keyOut.getPath());
        cmd.add("--stop-on-eof");
        if (seed != null) {
            cmd.add("--seed");
            cmd.add(seed);
        }
        process = new ProcessBuilder(cmd)
                .redirectError(ProcessBuilder.Redirect.appendTo(log))
                .start();

        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = out.readLine()) != null && !line.equals("ready"); ) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                info.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        if (!info.containsKey("api-host")) {
            process.destroyForcibly();
            throw new IOException("the stand-in server did not start; see " + log);
        }
    }

    /** Starts a stand-in server and returns when it is ready. */
    public static StandInServer start() throws IOException {
        return new StandInServer(null);
    }

    /** Starts a stand-in server on another seed file (path relative to the project, e.g. under src/test/resources). */
    public static StandInServer start(String seedPath) throws IOException {
        return new StandInServer(seedPath);
    }

    /** "127.0.0.1:port" of the API host, as the app's host settings take it. */
    public String apiHost() {
        return info.get("api-host");
    }

    /** "127.0.0.1:port" of the push (socket.io) host. */
    public String pushHost() {
        return info.get("push-host");
    }

    /** PEM of the key the server signs its answers with, for ApiSettings.setServerKey. */
    public String serverKeyPem() {
        StringBuilder pem = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
        String b64 = info.get("server-key");
        for (int i = 0; i < b64.length(); i += 64) {
            pem.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
        }
        return pem.append("-----END PUBLIC KEY-----").toString();
    }

    /** Stops the server: it ends when its standard input closes. */
    public void stop() throws InterruptedException {
        try {
            process.getOutputStream().close();
        } catch (IOException ignored) {
            // the process is gone already
        }
        if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }

    @Override
    public void close() throws InterruptedException {
        stop();
    }
}
