/*
 * Stand-in for the app's update server (stubs/, not part of the app). It serves one release over
 * HTTPS on this machine: at the feed path, the envelope {payload, signature} whose payload is a
 * manifest built from the APK it serves (its size and SHA-256, the version it was built with) and
 * signed with SHA256withECDSA by stubs/release-private.der; at /apk/<code>-<hash>.apk, that APK.
 * Its certificate is made by the JDK's keytool for "localhost" when it starts, and trust() returns
 * a socket factory that trusts only that certificate. tamper(true) flips one bit of the signature
 * it sends.
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class UpdateServer implements AutoCloseable {
    private final HttpsServer server;
    private final KeyStore keys;
    private final byte[] apk, feed, tamperedFeed;
    private final String apkPath;
    private volatile boolean tampered;

    public UpdateServer(String feedPath, File apkFile, int code, String name, String notes) throws Exception {
        apk = Files.readAllBytes(apkFile.toPath());
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format("%02x", b & 0xff));
        apkPath = "/apk/" + code + "-" + hash + ".apk";
        byte[] payload = new JSONObject().put("schema", 1).put("package_name", "dev.q05.upperdvr")
                .put("version_code", code).put("version_name", name).put("apk_size", apk.length)
                .put("apk_sha256", hash.toString()).put("notes", notes)
                .put("published_at", Instant.now().toString()).toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
                Files.readAllBytes(new File("stubs/release-private.der").toPath()))));
        signer.update(payload);
        byte[] signature = signer.sign();
        feed = envelope(payload, signature);
        signature[signature.length / 2] ^= 1;
        tamperedFeed = envelope(payload, signature);

        File store = Files.createTempFile("update-server", ".p12").toFile();
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "standin").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(store)) { keys.load(input, "standin".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.equals(feedPath)) body = tampered ? tamperedFeed : feed;
            else if (path.equals(apkPath)) body = apk;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) { if (body != null) output.write(body); }
        });
        server.start();
    }

    private static byte[] envelope(byte[] payload, byte[] signature) throws Exception {
        Base64.Encoder base64 = Base64.getEncoder();
        return new JSONObject().put("payload", base64.encodeToString(payload))
                .put("signature", base64.encodeToString(signature)).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The origin to point the app at: https://localhost and the port this server listens on. */
    public String origin() { return "https://localhost:" + server.getAddress().getPort(); }

    public void tamper(boolean on) { tampered = on; }

    /** A socket factory that trusts this server's certificate and no other. */
    public SSLSocketFactory trust() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keys.getCertificate("server"));
        TrustManagerFactory managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        managers.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, managers.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    @Override public void close() { server.stop(0); }
}
