/*
 * Runs a CloudServer as a JUnit rule. before starts the server on a port the system picks and
 * writes a PKCS12 trust store holding its certificate. It then saves the current value of every
 * property it touches and points the proxy and trust-store properties at the server. after puts
 * each saved value back, clearing those that were unset, and then stops the server. Tests reach
 * the server object through server() to open sessions, change the offered version or read stored
 * orders.
 */
package com.galnenor.iot.lilly;

import coldchain.server.CloudServer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the stand-in for the app's cloud server (stubs/server, coldchain.server.CloudServer) on a
 * free port and points this JVM at it, the hosts in the code staying as written: the proxy
 * properties send every http and https request (Volley's HttpURLConnection and ApiClient's OkHttp
 * alike) to it, and a trust store holding only its certificate makes the TLS that ApiClient forces
 * trusted. Afterwards the properties are restored and the server stopped.
 */
public class CloudServerRule extends ExternalResource {
    /**
     * The same password writes the store and, as text, tells the JVM how to open it.
     */
    private static final char[] TRUST_PASSWORD = "standin".toCharArray();
    /**
     * Exactly the properties saved and restored; one set in before but missing here would stay set
     * for later tests.
     */
    private static final String[] PROPERTIES = {"http.proxyHost", "http.proxyPort", "https.proxyHost",
            "https.proxyPort", "http.nonProxyHosts", "javax.net.ssl.trustStore",
            "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    private final CloudServer server;
    /**
     * A null value records that the property was unset before the test.
     */
    private final Map<String, String> saved = new HashMap<>();

    /** The stand-in with the accounts and profiles of {@link #defaultServer()}. */
    public CloudServerRule() {
        // defaultServer builds a new server on each call, so tests never share accounts, sessions
        // or orders.
        this(defaultServer());
    }

    public CloudServerRule(CloudServer server) {
        this.server = server;
    }

    public CloudServer server() {
        return server;
    }

    /**
     * Accounts sender / sender123 (user_right 1), receiver / receiver123 (0) and both / both123
     * (2); a version 0 and a version 1 goods-type profile; app version "V-1.0.0".
     */
    public static CloudServer defaultServer() {
        CloudServer server = new CloudServer();
        server.addAccount("sender", "sender@example.com", "sender123", 1, "Example Logistics");
        server.addAccount("receiver", "receiver@example.com", "receiver123", 0, "Example Pharmacy");
        server.addAccount("both", "both@example.com", "both123", 2, "Example Logistics");
        server.addProfile(1, "Vaccines", 2f, 8f, 5f, 0, 0, null);
        server.addProfile(2, "Frozen goods", -25f, -15f, 10f, 0, 1,
                "[{\"type\":0,\"symbol1\":1,\"temp1\":-25,\"symbol2\":1,\"temp2\":-15},"
                        + "{\"type\":1,\"symbol\":0,\"temp\":-15,\"duration\":30}]");
        server.setAppVersion("V-1.0.0", "iot_pro.apk", false);
        return server;
    }

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the system pick a free port; the number start returns is what the proxy
        // properties are given.
        String port = String.valueOf(server.start(0));
        // One path for every test: an OkHttpClient keeps the trust store it was built with, and
        // ApiClient builds its client once per class loader. The file is replaced whole.
        File trustStore = new File(System.getProperty("java.io.tmpdir"), "cloud-stand-in-trust.p12");
        // createTempFile also writes under java.io.tmpdir, so the move stays on one file system,
        // which ATOMIC_MOVE needs; a reader never sees a half-written store.
        File written = File.createTempFile("cloud-stand-in", ".p12");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with null initialises an empty store before the one certificate is added.
        trusted.load(null, null);
        trusted.setCertificateEntry("cloud", CloudServer.getCertificate());
        try (OutputStream out = new FileOutputStream(written)) {
            trusted.store(out, TRUST_PASSWORD);
        }
        Files.move(written.toPath(), trustStore.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // The values are saved before any is changed, so after restores the state from before this
        // test.
        for (String key : PROPERTIES) {
            saved.put(key, System.getProperty(key));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        // Only the loopback goes direct; every other host goes to the stand-in.
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(TRUST_PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Override
    protected void after() {
        for (Map.Entry<String, String> property : saved.entrySet()) {
            // A null value means the property was unset, so it is cleared; System.setProperty
            // throws on a null value.
            if (property.getValue() == null) {
                System.clearProperty(property.getKey());
            } else {
                System.setProperty(property.getKey(), property.getValue());
            }
        }
        // The server is stopped only after the properties no longer point at it.
        server.stop();
    }
}
