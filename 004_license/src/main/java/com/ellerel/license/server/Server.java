/*
 * Posts JSON to a licence server with java.net.http and returns the status code with the decoded
 * body as LicenseServerResponseData. The request body is always compressed with gzip. A reply is
 * passed through ungzip only when the server marks it as gzip-encoded. Any exception inside
 * makePOST, including I/O errors, URI syntax errors and interruption, reaches the caller as a
 * LicenseException. isBadStatus gives LicenseRequest a single rule for which status codes count as
 * success.
 */
package com.ellerel.license.server;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.server.types.LicenseServerResponseData;
import com.ellerel.license.util.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Server {

    private static final Logger LOG = LoggerFactory.getLogger(Server.class);

    private static final TrustManager trustManager = new X509ExtendedTrustManager() {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        }
    };

    private Server() {
    }

    /**
     * Returns a response for every status, error codes included; callers judge the status with
     * isBadStatus. A null or empty url or data throws before any connection is made. A new
     * HttpClient is built on each call, so the proxy properties are read fresh every time.
     */
    public static LicenseServerResponseData makePOST(String url, String data) {
        LOG.debug("Try connect:{} with data:{}", url, data);
        if (CommonUtils.isEmpty(url)) {
            LOG.error("Missing request URL");
            throw new LicenseException("Missing request URL");
        }
        if (CommonUtils.isEmpty(data)) {
            LOG.error("Missing request data");
            throw new LicenseException("Missing request data");
        }

        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(new URI(url))
                .header("Accept-Encoding", "gzip")
                .header("Content-Encoding", "gzip")
                .header("Content-Type", "application/json;charset=UTF-8")
                .header("Accept", "application/json;charset=UTF-8")
                .header("Pragma", "no-cache")
                .header("Cache-Control", "no-cache")
                .POST(HttpRequest.BodyPublishers.ofByteArray(gzip(data)))
                .build();

            HttpClient.Builder builder = HttpClient.newBuilder();
            addIgnoreSSL(url, builder);

            // Only the http.proxyHost and http.proxyPort system properties are read. When a host
            // is set, a missing or non-numeric port makes parseInt throw, and the generic catch
            // turns that into a LicenseException.
            String proxyHost = System.getProperty("http.proxyHost");
            if (!CommonUtils.isEmpty(proxyHost)) {
                int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort"));
                builder = builder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
            }

            HttpResponse<byte[]> response = builder.build().send(request, HttpResponse.BodyHandlers.ofByteArray());
            int statusCode = response.statusCode();
            // A 204, or a missing or empty body, yields an empty string without the headers being
            // checked. Callers therefore test for emptiness, not null.
            if (statusCode == 204 || (response.body() == null || response.body().length <= 0)) {
                // just ok
                return new LicenseServerResponseData(statusCode, "");
            }

            // Header values are lowercased and must equal "gzip" exactly. A combined value such as
            // "gzip, br" does not match, so those bytes are decoded as plain UTF-8.
            List<String> encoding = response.headers()
                .allValues("content-encoding")
                .stream()
                .map(header -> header.toLowerCase(Locale.getDefault()))
                .toList();
            if (encoding.contains("gzip")) {
                return new LicenseServerResponseData(statusCode, ungzip(response.body()));
            } else {
                return new LicenseServerResponseData(
                    statusCode,
                    new String(response.body(), StandardCharsets.UTF_8)
                );
            }
        } catch (LicenseException e) {
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which was cleared when the exception was thrown, so
            // callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            LOG.error("Failed to get response from {}", url, e);
            throw new LicenseException("Failed to get response " + url);
        } catch (Exception e) {
            LOG.error("Failed to get response from {}", url, e);
            throw new LicenseException("Failed to get response " + url);
        }
    }

    /**
     * Compresses the UTF-8 bytes of data into an in-memory gzip stream.
     */
    public static byte[] gzip(String data) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(bos);
            out.write(data.getBytes(StandardCharsets.UTF_8));
            // Closing the stream writes the final deflate block and the gzip trailer. Calling
            // toByteArray before close would return an incomplete stream.
            out.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new LicenseException("Failed to compress license data", e);
        }
    }

    /**
     * Expects a complete gzip stream. Truncated or non-gzip input raises an IOException, which is
     * rethrown as LicenseException. Try-with-resources closes both streams on every path.
     */
    public static String ungzip(byte[] data) {
        try {
            try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
                GZIPInputStream in = new GZIPInputStream(bis)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new LicenseException("Failed to compress license data", e);
        }
    }

    private static void addIgnoreSSL(
        String url,
        HttpClient.Builder builder
    ) {
        try {
            if (url.toLowerCase(Locale.getDefault()).contains("https")) {
                // Install the all-trusting trust manager
                SSLContext sslContext = SSLContext.getInstance("TLS");

                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                builder.sslContext(sslContext);
            }
        } catch (Exception e) {
            LOG.error("Failed to setup ignore ssl {}", url, e);
        }
    }

    /**
     * Only 200 and 204 count as success; any other code, for example 201 or 304, is treated as
     * bad.
     */
    public static boolean isBadStatus(int statusCode) {
        return statusCode != 200 && statusCode != 204;
    }

}
