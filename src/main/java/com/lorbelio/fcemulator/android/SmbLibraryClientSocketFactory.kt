/*
 * Socket factory for SMB connections that creates sockets with no proxy. It records each one in
 * the shared ownedSockets list and attaches it to the optional cancellation before any connect.
 * Every host-and-port overload goes through connect, which optionally binds a local address and
 * then connects with a 5000 ms timeout.
 */
package com.lorbelio.fcemulator.android

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.ArrayList

import javax.net.SocketFactory

class SmbLibraryClientSocketFactory internal constructor(
    private val ownedSockets: ArrayList<Socket>,
    private val cancellation: RemoteCatalogCancellation?
) : SocketFactory() {
    private fun connect(endpoint: InetSocketAddress, local: InetSocketAddress? = null): Socket =
        createSocket().also { socket ->
            try {
                local?.let(socket::bind)
                socket.connect(endpoint, 5000)
            } catch (error: Exception) {
                // Closes the socket if bind or connect fails before rethrowing. It remains in
                // ownedSockets, which received it at creation.
                socket.close()
                throw error
            }
        }
    override fun createSocket(): Socket =
        Socket(Proxy.NO_PROXY).also { socket ->
            ownedSockets.add(socket)
            cancellation?.attach(socket)
        }

    override fun createSocket(host: String, port: Int): Socket =
        connect(InetSocketAddress(host, port))

    override fun createSocket(host: InetAddress, port: Int): Socket =
        connect(InetSocketAddress(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        connect(InetSocketAddress(host, port), InetSocketAddress(localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int, localHost: InetAddress, localPort: Int): Socket =
        connect(
            InetSocketAddress(host, port),
            InetSocketAddress(localHost, localPort)
        )
}
