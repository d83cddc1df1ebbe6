/*
 * Builds TLS setup from certificate streams and an optional BKS client keystore. trustManager
 * loads the certificates into an in-memory keystore and takes its X509TrustManager, keyManagers
 * turns the BKS keystore into key managers, and both feed one SSLContext. Every stream passed in
 * is closed after it is read, so a stream serves one call only.
 */
package com.network.http.client.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * TLS material for pinned connections: trusted certificates plus a client keystore (BKS).
 */
public class SslUtils {

    /**
     * The trust manager is the same instance the SSLContext was initialised with.
     */
    public static class SslSocketConfig {
        public SSLSocketFactory sslSocketFactory;
        public X509TrustManager trustManager;
    }

    public static class SslHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Delegates to OkHttp's default hostname check against the certificate.
            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
        }
    }

    public static SslSocketConfig getSslSocketConfig(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            X509TrustManager trustManager = trustManager(certificates);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers(bksFile, password), new TrustManager[]{trustManager}, null);
            SslSocketConfig config = new SslSocketConfig();
            config.sslSocketFactory = sslContext.getSocketFactory();
            config.trustManager = trustManager;
            return config;
        } catch (Exception e) {
            // Any failure, such as an unreadable certificate, a wrong keystore password or a null
            // certificates array, surfaces as an unchecked AssertionError wrapping the cause.
            throw new AssertionError(e);
        }
    }

    public static SSLContext getSslContext(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers(bksFile, password), new TrustManager[]{trustManager(certificates)}, null);
            return sslContext;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The first private key held in the BKS keystore.
     */
    public static PrivateKey getPrivateKey(InputStream bksFile, String password) throws Exception {
        KeyStore keyStore = loadKeyStore(bksFile, password);
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            // Each alias is tried with the store password as its key password; the first private
            // key found wins, and null is returned if there is none.
            Key key = keyStore.getKey(aliases.nextElement(), password.toCharArray());
            if (key instanceof PrivateKey) {
                return (PrivateKey) key;
            }
        }
        return null;
    }

    private static KeyStore loadKeyStore(InputStream bksFile, String password) throws Exception {
        // BKS needs a provider that offers it, so Bouncy Castle is registered by reflection when
        // needed; a missing class is ignored, and getInstance below then fails instead.
        if (Security.getProvider("BC") == null || !Security.getProvider("BC").containsKey("KeyStore.BKS")) {
            try {
                Security.addProvider((java.security.Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
            } catch (ClassNotFoundException ignored) {
            }
        }
        KeyStore keyStore = KeyStore.getInstance("BKS");
        try {
            keyStore.load(bksFile, password.toCharArray());
        } finally {
            // The stream is closed even when loading fails.
            bksFile.close();
        }
        return keyStore;
    }

    private static javax.net.ssl.KeyManager[] keyManagers(InputStream bksFile, String password) throws Exception {
        // Without both a keystore and a password there is no client certificate; a null array
        // makes SSLContext.init use its default key managers.
        if (bksFile == null || password == null) {
            return null;
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(loadKeyStore(bksFile, password), password.toCharArray());
        return factory.getKeyManagers();
    }

    private static X509TrustManager trustManager(InputStream[] certificates) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) starts an empty keystore holding only the given certificates, so an empty
        // array trusts nothing.
        keyStore.load(null);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        int index = 0;
        for (InputStream certificate : certificates) {
            try {
                Certificate cert = certificateFactory.generateCertificate(certificate);
                // Aliases are the running index, e.g. three streams become entries 0, 1 and 2.
                keyStore.setCertificateEntry(Integer.toString(index++), cert);
            } finally {
                try {
                    // Each stream is closed whether or not it parsed; a close failure is ignored,
                    // while a parse failure still propagates.
                    certificate.close();
                } catch (IOException ignored) {
                }
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("no X509TrustManager");
    }
}
