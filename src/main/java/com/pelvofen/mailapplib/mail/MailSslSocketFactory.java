/*
 * Wraps a JavaMail MailSSLSocketFactory inside a plain SSLSocketFactory, so that JavaMail can
 * build it from a class name, and passes every cipher-suite query and socket creation straight to
 * that one wrapped instance. The constructor sets up the delegate. The static getDefault is the
 * entry point by which an instance is obtained.
 */
package com.pelvofen.mailapplib.mail;

import com.sun.mail.util.MailSSLSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory MailConnection names (by class name, in mail.imaps.socketFactory.class) for
 * IMAP accounts that accept all certificates: every server certificate and host is trusted.
 * JavaMail creates it through the static {@link #getDefault()}.
 */
public class MailSslSocketFactory extends SSLSocketFactory {
    /**
     * The single delegate, built once per instance; all seven overrides below forward to it
     * unchanged.
     */
    private final MailSSLSocketFactory factory;

    public MailSslSocketFactory() throws GeneralSecurityException {
        factory = new MailSSLSocketFactory();
        factory.setTrustAllHosts(true);
    }

    /**
     * Each call builds a new factory instead of sharing one. The inherited signature cannot
     * declare GeneralSecurityException, so that failure is rethrown wrapped in an
     * IllegalStateException.
     */
    public static SocketFactory getDefault() {
        try {
            return new MailSslSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket; the caller connects it itself, for example with a
        // timeout.
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return factory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
