/*
 * Every createSocket overload builds its socket with the default TLS context's factory and then
 * passes it through enableTls, so each socket comes back with TLS 1.1 and 1.2 added where the
 * socket supports them.
 */
package com.zalrebex.zangi.core.services.impl

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Socket factory that turns on TLS 1.1 and 1.2, which Android 4.1 to 4.4 (SDK 16 to 21) support but
 * leave off by default. Everything else is the default TLS context's factory.
 */
class TLSSocketFactory : SSLSocketFactory() {

    /**
     * Passing null key managers, trust managers and random source to init selects the platform
     * defaults.
     */
    private val delegate: SSLSocketFactory = SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket =
            enableTls(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String?, port: Int): Socket = enableTls(delegate.createSocket(host, port))

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
            enableTls(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress?, port: Int): Socket = enableTls(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
            enableTls(delegate.createSocket(address, port, localAddress, localPort))

    private fun enableTls(socket: Socket): Socket {
        // A socket that is not an SSLSocket is returned as it is.
        if (socket is SSLSocket) {
            val wanted = arrayOf("TLSv1.1", "TLSv1.2")
            // The set keeps protocols already enabled and drops duplicates, and the filter leaves
            // out unsupported names, which setEnabledProtocols would reject; for example, enabled
            // {TLSv1} with all three supported becomes {TLSv1, TLSv1.1, TLSv1.2}.
            socket.enabledProtocols = (socket.enabledProtocols.toSet() + wanted.filter { it in socket.supportedProtocols }).toTypedArray()
        }
        return socket
    }
}
