/*
 * Stand-in (stubs/) for the app's own server, which can't be had here: one HTTPS server on this
 * machine, port 443, for the update host and the push host (both "localhost" in strings.xml). Its
 * certificate is self-signed, made at the first start with the JDK's keytool, and trusted by this
 * run only. It answers from what it is given:
 *   GET  /storage/v1/object/public/(app-releases|belbenia-media)/releases/NAME.apk  NAME.apk of its folder
 *   POST /functions/v1/push-notifications/reply        records the JSON body and answers 200
 *   POST /functions/v1/push-notifications/chat-avatar  the image kept for the body's jobId
 * release() builds an APK of this manifest with aapt and signs it with apksig (schemes v1-v3):
 * Android asks scheme v2 of an app that targets API 30 or later, and jarsigner signs v1 only.
 */
package com.belbenia.server;

import com.android.apksig.ApkSigner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LocalServer {
    private static final Pattern APK =
            Pattern.compile("/storage/v1/object/public/(?:app-releases|belbenia-media)/releases/([a-zA-Z0-9._-]+\\.apk)");
    private static final Pattern JOB = Pattern.compile("\"jobId\"\\s*:\\s*\"([^\"]*)\"");
    private static final char[] PASSWORD = "localhost".toCharArray();

    /** The JSON bodies of the replies received, in order. */
    public final List<String> replies = new CopyOnWriteArrayList<>();
    /** The avatar images, by job id. */
    public final Map<String, byte[]> avatars = new ConcurrentHashMap<>();
    private final File folder;
    private final File keystore;
    private final SSLContext context;
    private HttpsServer server;

    public LocalServer(File folder) throws Exception {
        this.folder = folder;
        folder.mkdirs();
        keystore = new File(folder, "localhost.p12");
        if (!keystore.exists()) {
            tool(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", "localhost", "-keypass", "localhost");
        }
        KeyStore keys = keys();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        // This run's HTTPS clients trust the certificate.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("localhost", keys.getCertificate("localhost"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    /** The server's certificate, which also signs the APKs that release makes. */
    public byte[] certificate() throws Exception {
        return keys().getCertificate("localhost").getEncoded();
    }

    private KeyStore keys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keystore)) {
            keys.load(input, PASSWORD);
        }
        return keys;
    }

    public void start() throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /**
     * Makes NAME.apk from the app's manifest and resources with aapt at the given versionCode, and
     * signs it with the server's key unless unsigned is asked.
     */
    public void release(String name, int versionCode, boolean signed) throws Exception {
        String apk = new File(folder, name + ".apk").getPath();
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--version-code", String.valueOf(versionCode), "--replace-version", "-F", apk));
        command.addAll(Files.readAllLines(Paths.get("target/aapt-res")));
        tool(command.toArray(new String[0]));
        if (signed) {
            KeyStore keys = keys();
            ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("localhost",
                    (PrivateKey) keys.getKey("localhost", PASSWORD),
                    Collections.singletonList((X509Certificate) keys.getCertificate("localhost"))).build();
            File unsigned = new File(apk + ".unsigned");
            Files.move(Paths.get(apk), unsigned.toPath(), StandardCopyOption.REPLACE_EXISTING);
            new ApkSigner.Builder(Collections.singletonList(signer)).setInputApk(unsigned)
                    .setOutputApk(new File(apk)).build().sign();
        }
    }

    private static void tool(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(command[0] + " failed: " + output);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher apk = APK.matcher(path);
        Matcher job = JOB.matcher(body);
        if ("GET".equals(exchange.getRequestMethod()) && apk.matches()
                && new File(folder, apk.group(1)).isFile()) {
            send(exchange, 200, "application/vnd.android.package-archive",
                    Files.readAllBytes(new File(folder, apk.group(1)).toPath()));
        } else if ("POST".equals(exchange.getRequestMethod())
                && "/functions/v1/push-notifications/reply".equals(path)) {
            replies.add(body);
            send(exchange, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        } else if ("POST".equals(exchange.getRequestMethod())
                && "/functions/v1/push-notifications/chat-avatar".equals(path)
                && job.find() && avatars.containsKey(job.group(1))) {
            send(exchange, 200, "image/png", avatars.get(job.group(1)));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
