/*
 * Opens the TCP connection for the SSH library through ProxyData by trying each resolved address
 * in turn and returning the first socket that connects. close may be called from another thread.
 * The volatile flag and the tracked socket let it abort an attempt that is still in progress.
 */
package com.evratra.rembrowse.terminal

import com.trilead.ssh2.ProxyData
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException

class OwnSocket : ProxyData {
    @Volatile private var closed = false
    @Volatile private var socket: Socket? = null

    override fun openConnection(hostname: String, port: Int, timeout: Int): Socket {
        val addresses = InetAddress.getAllByName(hostname)
        var lastError: IOException? = null
        for (address in addresses) {
            if (closed) throw SocketException("Socket closed")
            val attempt = Socket()
            // The socket is stored before connect so that close() can interrupt a blocking
            // connect.
            socket = attempt
            try {
                attempt.connect(InetSocketAddress(address, port), timeout)
                attempt.tcpNoDelay = true
                if (closed) {
                    attempt.close()
                }
                return attempt
            } catch (error: IOException) {
                lastError = error
                runCatching { attempt.close() }
            }
        }
        // lastError holds the failure from the last address tried.
        throw lastError ?: ConnectException("No address for $hostname")
    }

    fun close() {
        closed = true
        runCatching { socket?.close() }
    }
}
