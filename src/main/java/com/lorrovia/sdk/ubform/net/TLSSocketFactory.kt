/*
 * Wraps the platform's default TLS socket factory. Both cipher-suite queries pass straight
 * through. Each of the five createSocket overloads has the wrapped factory build the socket, then
 * passes it through enableTls12 before returning it.
 */
package com.lorrovia.sdk.ubform.net

import java.net.InetAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Enables TLS 1.2 on every socket it makes; older platforms support it without enabling it.
 */
class TLSSocketFactory @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
/**
 * Construction throws the declared exceptions when the TLS context cannot be obtained or
 * initialised.
 */
constructor() : SSLSocketFactory() {

    /**
     * Passing null to init selects the default key managers, trust managers and random source.
     */
    private val delegate: SSLSocketFactory =
            SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    /**
     * This overload layers TLS over an already connected socket. autoClose decides whether closing
     * the result also closes that socket.
     */
    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket =
            enableTls12(delegate.createSocket(socket, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket =
            enableTls12(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            enableTls12(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket =
            enableTls12(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            enableTls12(delegate.createSocket(address, port, localAddress, localPort))

    private fun enableTls12(socket: Socket): Socket {
        if (socket is SSLSocket) {
            // Assigning the array replaces the enabled set, so the socket offers TLS 1.2 alone and
            // a peer without it fails the handshake.
            socket.enabledProtocols = arrayOf("TLSv1.2")
        }
        return socket
    }
}
