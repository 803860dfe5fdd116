/*
 * Stand-in for the messaging server (stubs/server): the real API and push hosts can't be had here.
 * Entry point: starts the HTTPS API host and the socket.io push host on loopback ports, with state
 * seeded from stubs/server/seed.json, and prints where the client finds them.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * java -cp &lt;test class path&gt; [-Dstandin.keystore=FILE] stubserver.Main [--api-port N] [--push-port N]
 * [--seed FILE] [--tls-keystore FILE] [--key-out FILE] [--stop-on-eof]
 * <p>
 * Port 0 (the default) picks a free port. The TLS key store defaults to the system property
 * standin.keystore, else target/tls/server.p12. It prints "key=value" lines: api-host, push-host,
 * server-key (base64 of the public signing key, SubjectPublicKeyInfo) and server-key-file (the
 * same as PEM, default target/stand-in-server/server-key.pem), then "ready". With --stop-on-eof it
 * stops when its standard input ends (the test helper's pipe), otherwise on SIGTERM/Ctrl-C.
 */
public class Main {

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Exception e) {
            // e.g. a port in use: end the whole process, not only this thread
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        int apiPort = 0;
        int pushPort = 0;
        File seed = new File("stubs/server/seed.json");
        File keyStore = new File(System.getProperty("standin.keystore", "target/tls/server.p12"));
        File keyOut = new File("target/stand-in-server/server-key.pem");
        boolean stopOnEof = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--api-port":
                    apiPort = Integer.parseInt(args[++i]);
                    break;
                case "--push-port":
                    pushPort = Integer.parseInt(args[++i]);
                    break;
                case "--seed":
                    seed = new File(args[++i]);
                    break;
                case "--tls-keystore":
                    keyStore = new File(args[++i]);
                    break;
                case "--key-out":
                    keyOut = new File(args[++i]);
                    break;
                case "--stop-on-eof":
                    stopOnEof = true;
                    break;
                default:
                    System.err.println("unknown argument: " + args[i]);
                    System.exit(2);
            }
        }

        KeyMaterial km = new KeyMaterial(keyStore);
        km.writePublicKey(keyOut);
        State state = new State();
        state.seed(new String(java.nio.file.Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));

        Views views = new Views(state);
        Push push = new Push(state);
        Api api = new Api(state, new Signer(km.signingKey()));
        Channels channels = new Channels(state, views, push);
        for (Area area : new Area[]{new Accounts(state, views, push), new People(state, views, push), channels,
                new Messages(state, views, push), new Keys(state, views, push), new Notices(state, views, push, channels),
                new Files(state, views, push)}) {
            area.register(api);
        }
        // the trusted domains (AuthApi.fetchTrustedDomains): this host with its own TLS certificate
        String certificate = km.certificatePem();
        api.open("/auth/trusted_domains", call -> new org.json.JSONObject().put("domains", new org.json.JSONArray()
                .put(new org.json.JSONObject().put("id", 1).put("domain", "127.0.0.1").put("certificate", certificate)
                        .put("added", State.now()).put("change", State.now()).put("expiry", 0))));

        if (pushPort == 0) {
            pushPort = freePort();
        }
        push.start(pushPort, km.keyStoreBytes(), KeyMaterial.PASSWORD);
        apiPort = api.start(apiPort, km.sslContext());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            api.stop();
            push.stop();
        }));

        System.out.println("stand-in messaging server (stubs/server)");
        System.out.println("api-host=127.0.0.1:" + apiPort);
        System.out.println("push-host=127.0.0.1:" + pushPort);
        System.out.println("server-key=" + km.publicKeyPem().replaceAll("-----[A-Z ]+-----|\\s", ""));
        System.out.println("server-key-file=" + keyOut.getAbsolutePath());
        System.out.println("ready");
        System.out.flush();

        if (stopOnEof) {
            while (System.in.read() >= 0) {
                // wait for the end of the pipe
            }
            System.exit(0);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
