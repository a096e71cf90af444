/*
 * Stand-in for dcm4che's org.dcm4che3.net.Connection (dcm4che is not served by Maven Central).
 * Written from this project's callers: a network endpoint (host, port, proxy, timeouts).
 */
package org.dcm4che3.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A local or remote endpoint. As the local side of {@link ApplicationEntity#connect} it supplies the
 * bind host and the timeouts (milliseconds, 0 = no limit); as the remote side the host, port and
 * HTTP proxy. This stand-in only requests associations in plain TCP: the accept and retrieve
 * timeouts (of listening and C-MOVE/C-GET peers) have no use here, and the TLS lists, which the
 * callers only copy from one side to the other while empty, are only kept.
 */
public class Connection {
    private static final Logger LOG = LoggerFactory.getLogger(Connection.class);

    private String hostname;
    private int port;
    private String httpProxy;
    private int connectTimeout;
    private int requestTimeout;
    private int releaseTimeout;
    private int sendTimeout;
    private int storeTimeout;
    private int responseTimeout;
    private int idleTimeout;
    private boolean tcpNoDelay;
    private String[] tlsProtocols = {};
    private String[] tlsCipherSuites = {};
    /** Associations opened from this local connection and not closed yet. */
    private final Set<Association> associations = new HashSet<>();

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** "host:port" of an HTTP proxy that tunnels the connection with CONNECT. */
    public void setHttpProxy(String httpProxy) {
        this.httpProxy = httpProxy;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** Wait for the A-ASSOCIATE-AC/RJ. */
    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public void setAcceptTimeout(int acceptTimeout) {
        // no use: this side never accepts associations
    }

    /** Wait for the A-RELEASE-RP, then abort. */
    public void setReleaseTimeout(int releaseTimeout) {
        this.releaseTimeout = releaseTimeout;
    }

    /** Longest a PDU write may block before the socket is closed. */
    public void setSendTimeout(int sendTimeout) {
        this.sendTimeout = sendTimeout;
    }

    /** Wait for a C-STORE-RSP, then abort. */
    public void setStoreTimeout(int storeTimeout) {
        this.storeTimeout = storeTimeout;
    }

    /** Wait for each C-ECHO/C-FIND response, then abort. */
    public void setResponseTimeout(int responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    public void setRetrieveTimeout(int retrieveTimeout) {
        // no use: this side sends no C-MOVE / C-GET
    }

    public void setRetrieveTimeoutTotal(boolean retrieveTimeoutTotal) {
        // no use: this side sends no C-MOVE / C-GET
    }

    /** No request outstanding for this long releases the association. */
    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public String[] getTlsProtocols() {
        return tlsProtocols;
    }

    public void setTlsProtocols(String... tlsProtocols) {
        this.tlsProtocols = tlsProtocols;
    }

    public String[] getTlsCipherSuites() {
        return tlsCipherSuites;
    }

    public void setTlsCipherSuites(String... tlsCipherSuites) {
        this.tlsCipherSuites = tlsCipherSuites;
    }

    /** Aborts the associations opened from this connection that are still open. */
    public void unbind() {
        Set<Association> open;
        synchronized (associations) {
            open = new HashSet<>(associations);
        }
        open.forEach(Association::abort);
    }

    int getRequestTimeout() {
        return requestTimeout;
    }

    int getReleaseTimeout() {
        return releaseTimeout;
    }

    int getSendTimeout() {
        return sendTimeout;
    }

    int getStoreTimeout() {
        return storeTimeout;
    }

    int getResponseTimeout() {
        return responseTimeout;
    }

    int getIdleTimeout() {
        return idleTimeout;
    }

    void addAssociation(Association as) {
        synchronized (associations) {
            associations.add(as);
        }
    }

    void removeAssociation(Association as) {
        synchronized (associations) {
            associations.remove(as);
        }
    }

    /**
     * Opens the transport connection from this (local) side to the remote one: bound to the local
     * host when set, through the remote's HTTP proxy when set.
     */
    Socket connect(Connection remote) throws IOException {
        Socket sock = new Socket();
        try {
            if (hostname != null) {
                sock.bind(new InetSocketAddress(hostname, 0));
            }
            sock.setTcpNoDelay(tcpNoDelay);
            if (remote.httpProxy == null) {
                sock.connect(new InetSocketAddress(remote.hostname, remote.port), connectTimeout);
            } else {
                int colon = remote.httpProxy.lastIndexOf(':');
                sock.connect(new InetSocketAddress(remote.httpProxy.substring(0, colon),
                        Integer.parseInt(remote.httpProxy.substring(colon + 1))), connectTimeout);
                tunnel(sock, remote.hostname + ":" + remote.port);
            }
            return sock;
        } catch (IOException | RuntimeException e) {
            sock.close();
            throw e;
        }
    }

    /** HTTP CONNECT (RFC 9110 9.3.6): any 2xx answer opens the tunnel. */
    private static void tunnel(Socket sock, String target) throws IOException {
        OutputStream out = sock.getOutputStream();
        out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.flush();
        // Read byte by byte up to the blank line, so no tunnelled byte is consumed.
        InputStream in = sock.getInputStream();
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("HTTP proxy closed the connection");
            }
            head.append((char) b);
        }
        String status = head.substring(0, head.indexOf("\r\n"));
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[1].startsWith("2")) {
            throw new IOException("HTTP proxy refused CONNECT " + target + ": " + status);
        }
        LOG.debug("Tunnel to {} through HTTP proxy: {}", target, status);
    }

    @Override
    public String toString() {
        return "Connection[" + hostname + ":" + port + (httpProxy == null ? "" : " via " + httpProxy) + "]";
    }
}
