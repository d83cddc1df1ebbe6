/*
 * Loads the client keystore and every .cer certificate from one assets folder, adds the keystore
 * password, and passes them to SslUtils to build either an SSLContext or a socket config. Both
 * builders return null when an asset cannot be opened. Their Context argument is unused, because
 * the assets come from MainApp.
 */
package com.norlemex.android.http.ssl;

import android.content.Context;

import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.R;
import com.network.http.client.ssl.SslUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

public class SslCertificates {
    /**
     * The assets subfolder that holds client.bks and the .cer certificates.
     */
    private static String certDir = "cneCertificate";

    public static InputStream openClientKeystore() throws IOException {
        return MainApp.getInstance().getApplicationContext().getAssets().open(certDir + "/client.bks");
    }

    /**
     * The match on ".cer" is case-sensitive, and files are opened in the order list returns them.
     * An empty folder gives a zero-length array.
     */
    public static InputStream[] openCertificates() throws IOException {
        ArrayList<InputStream> certs = new ArrayList<>();

        // Enumerate all .cer files in the certificate folder
        for (String file : MainApp.getInstance().getApplicationContext().getAssets().list(certDir)) {
            if (file.endsWith(".cer")) {
                certs.add(MainApp.getInstance().getApplicationContext().getAssets().open(certDir + "/" + file));
            }
        }

        // Convert to array
        InputStream[] certArray = new InputStream[certs.size()];
        certs.toArray(certArray);
        return certArray;
    }

    /**
     * The password is assembled at runtime from a formatted string resource plus a literal suffix.
     * Both parts must match client.bks.
     */
    public static String keystorePassword() {
        return MainApp.getInstance().getResources().getString(R.string.exd,"e")+ "mo";
    }

    public static SslUtils.SslSocketConfig createSocketFactory(Context context) {

        SslUtils.SslSocketConfig socketFactory = null;
        try {
            // Open the keystore and certificate files from the assets
            InputStream clientKeystore = openClientKeystore();
            // The keystore stream is opened before the certificate streams. An IOException from
            // either one makes the method return null.
            socketFactory = SslUtils.getSslSocketConfig(openCertificates(), clientKeystore, keystorePassword());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return socketFactory;
    }

    public static SSLContext createSslContext(Context context) {

        SSLContext sslContext = null;
        try {
            // Open the keystore and certificate files from the assets
            InputStream clientKeystore = openClientKeystore();
            // The same asset loading as createSocketFactory, but SslUtils builds a full
            // SSLContext. Both PinnedImageDownloader and PinnedWebViewClient use it.
            sslContext = SslUtils.getSslContext(openCertificates(), clientKeystore, keystorePassword());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sslContext;
    }
}
