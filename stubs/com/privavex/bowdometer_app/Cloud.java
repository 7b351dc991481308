/*
 * Stand-in for cloud storage (S3) and its sign-in (Cognito identity): a small HTTPS server on
 * 127.0.0.1. As S3 it really stores what the app puts, each object's bytes under its bucket and key,
 * and answers with the MD5 ETag the SDK checks. As Cognito identity it is a plain stand-in for a
 * sign-in service: it hands out an identity and short-lived credentials so the SDK can go on.
 * The app's code is unchanged: a regions file, named by the SDK's own override setting, points the
 * SDK's us-east-2 endpoints at this server, and the run trusts its self-signed certificate.
 */
package com.privavex.bowdometer_app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Cloud {

    /** Stored objects, by "bucket/key". */
    public static final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    private static final String PASSWORD = "stand-in";
    private static SSLContext tls;
    private static int port;
    private static HttpsServer server;

    private Cloud() {
    }

    /** Brings the server up, on the same port each time, and points the SDK at it. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            if (tls == null) {
                tls = selfSigned();
                HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            }
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", Cloud::handle);
            server.start();
            if (port == 0) {
                port = server.getAddress().getPort();
                File regions = File.createTempFile("regions", ".xml");
                Files.write(regions.toPath(), regionsFile().getBytes(StandardCharsets.UTF_8));
                System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getPath());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the server down, so that the app's uploads fail as they would offline. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static String regionsFile() {
        StringBuilder endpoints = new StringBuilder();
        for (String service : new String[]{"s3", "cognito-identity"}) {
            endpoints.append("<Endpoint><ServiceName>").append(service).append("</ServiceName>")
                    .append("<Http>false</Http><Https>true</Https><Hostname>127.0.0.1:").append(port)
                    .append("</Hostname></Endpoint>");
        }
        return "<XmlFile><Regions><Region><Name>us-east-2</Name>" + endpoints + "</Region></Regions></XmlFile>";
    }

    private static SSLContext selfSigned() throws Exception {
        File store = new File(Files.createTempDirectory("cloud").toFile(), "cloud.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "7", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /**
     * Unlike S3, no request signature or credential is checked, so any PUT is stored, and a GET
     * gets 400 where S3 would return the object.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        if ("POST".equals(exchange.getRequestMethod()) && target != null) {
            signIn(exchange, target.substring(target.indexOf('.') + 1), new String(body, StandardCharsets.UTF_8));
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            // Chunk signatures are cut away unchecked, whereas S3 verifies each chunk's signature.
            if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"))
                    && exchange.getRequestHeaders().getFirst("Content-Encoding") == null) {
                body = unchunk(body);
            }
            objects.put(exchange.getRequestURI().getPath().substring(1), body);
            exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(400, -1);
        }
        exchange.close();
    }

    /** GetId and GetCredentialsForIdentity, answered so that the SDK can sign its requests. */
    private static void signIn(HttpExchange exchange, String operation, String request) throws IOException {
        String answer;
        // Unlike Cognito, GetId here returns the same identity for every call with the same pool
        // id, and GetCredentialsForIdentity hands out credentials for any identity id without
        // checking that it was issued.
        if ("GetId".equals(operation)) {
            answer = "{\"IdentityId\":\"us-east-2:" + UUID.nameUUIDFromBytes(field(request, "IdentityPoolId").getBytes()) + "\"}";
        } else if ("GetCredentialsForIdentity".equals(operation)) {
            answer = "{\"IdentityId\":\"" + field(request, "IdentityId") + "\",\"Credentials\":{"
                    + "\"AccessKeyId\":\"ASIASTANDIN\",\"SecretKey\":\"" + UUID.randomUUID()
                    + "\",\"SessionToken\":\"" + UUID.randomUUID()
                    + "\",\"Expiration\":" + (System.currentTimeMillis() / 1000 + 3600) + "}}";
        } else {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** aws-chunked: "hex size;chunk-signature=...\r\n", the data, "\r\n", ending with a 0-size chunk. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = indexOf(body, at);
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            data.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return data.toByteArray();
    }

    private static int indexOf(byte[] body, int from) {
        for (int i = from; i + 1 < body.length; i++) {
            if (body[i] == '\r' && body[i + 1] == '\n') {
                return i;
            }
        }
        return body.length;
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
