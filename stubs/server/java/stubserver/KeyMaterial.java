/*
 * Stand-in for the messaging server (stubs/server): the real API and push hosts can't be had here.
 * This class holds the stand-in's keys: the TLS key store with the self-signed certificate for
 * 127.0.0.1/localhost that the build makes (tools/standin-tls.sh), and the RSA key pair, made at
 * each start, that signs the answers. Its public half is written out as PEM for the client's
 * server-key setting.
 */
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KeyMaterial {

    /** Password of the key store and of its key (alias "standin"). */
    public static final String PASSWORD = "standin";

    private final File keyStoreFile;
    private final KeyPair signing;

    public KeyMaterial(File keyStoreFile) throws Exception {
        if (!keyStoreFile.isFile()) {
            throw new IOException("no TLS key store at " + keyStoreFile + " (the build makes it: tools/standin-tls.sh)");
        }
        this.keyStoreFile = keyStoreFile;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        signing = gen.generateKeyPair();
    }

    public byte[] keyStoreBytes() throws IOException {
        return java.nio.file.Files.readAllBytes(keyStoreFile.toPath());
    }

    public SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** The TLS certificate (alias "standin") as PEM, the form of the trusted domains' certificates. */
    public String certificatePem() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(ks.getCertificate("standin").getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    public PrivateKey signingKey() {
        return signing.getPrivate();
    }

    /** The public signing key as PEM (SubjectPublicKeyInfo), the form the client's server-key setting takes. */
    public String publicKeyPem() {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(signing.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    public void writePublicKey(File f) throws IOException {
        f.getAbsoluteFile().getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), publicKeyPem().getBytes(StandardCharsets.US_ASCII));
    }
}
