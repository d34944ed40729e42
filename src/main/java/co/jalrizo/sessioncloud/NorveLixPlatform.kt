/*
 * Static helpers for networking and crypto: opening plain or TLS connections wrapped in
 * NorveLixStream, hashing, random bytes, and a call-rejection check handed to CallSettingsStore.
 * openStream creates an unconnected socket, applies options and an optional local bind, connects,
 * and for secure links wraps the same socket in an SSLSocket whose factory is chosen by verifyPeer
 * and legacyTls. One SecureRandom is shared by randomBytes and every SSLContext this object
 * initialises. The Conscrypt legacy provider is created lazily on first use.
 */
package co.jalrizo.sessioncloud

import android.util.Log

import androidx.annotation.Keep

import java.io.IOException
import java.net.BindException
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.SecureRandom

import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import org.conscrypt.Conscrypt

import unnamed.PermissiveTrustManager
import unnamed.CallSettingsStore

@Keep
object NorveLixPlatform {
    private val secureRandom = SecureRandom()

    // Conscrypt provider that still allows TLSv1 and TLSv1.1 for old servers
    private val legacyTlsProvider: Provider by lazy {
        // Built only on first access through lazy, so Conscrypt is not touched while legacy TLS is
        // never requested.
        Conscrypt.newProviderBuilder()
            .setName("NorveLixLegacyTls")
            .provideTrustManager(false)
            .isTlsV1Deprecated(true)
            .isTlsV1Enabled(true)
            .build()
    }

    // The provider that legacyTlsProvider holds (SessionAudioTask kind 6 asks for it)
    @JvmStatic
    fun buildLegacyTlsProvider(): Provider = legacyTlsProvider

    @JvmStatic
    @Throws(NoSuchAlgorithmException::class)
    fun digest(algorithm: String, value: ByteArray): ByteArray {
        // A new MessageDigest is taken for each call, so concurrent callers share no digest state.
        return MessageDigest.getInstance(algorithm).digest(value)
    }

    @JvmStatic
    fun openStream(
        host: String,
        port: Int,
        secure: Boolean,
        sniHost: String,
        localPort: Int,
        verifyPeer: Boolean,
        legacyTls: Boolean = false,
        failOnBindError: Boolean = false,
        trafficClass: Int = 0
    ): NorveLixStream {
        // Left unconnected so that the bind, the options and the traffic class can be set before
        // connect.
        val socket = Socket()
        var sslSocket: SSLSocket? = null
        try {
            socket.tcpNoDelay = true
            // This is a 10-second read timeout on the stream; the connect below has its own
            // 10-second limit.
            socket.soTimeout = 10000
            if (localPort > 0) {
                try {
                    socket.bind(InetSocketAddress(localPort))
                } catch (exception: IOException) {
                    // Without failOnBindError a bind failure is ignored, and connect then picks an
                    // ephemeral local port.
                    if (failOnBindError) {
                        throw BindException(
                            "SIP local port $localPort is unavailable; retrying the same port."
                        ).apply { initCause(exception) }
                    }
                }
            }
            val address = InetSocketAddress(host, port)
            // The traffic class is set only when the host resolved to IPv6 and a nonzero value was
            // given; a failure is logged and the connection goes on.
            if (address.address is Inet6Address && trafficClass != 0) {
                try {
                    socket.trafficClass = trafficClass
                } catch (exception: SocketException) {
                    Log.w("NorveLix", "Unable to apply SIP IPv6 traffic class", exception)
                }
            }
            socket.connect(address, 10000)
            if (!secure) {
                return NorveLixStream(socket)
            }
            // Reset instead of a graceful close until the handshake has succeeded
            socket.setSoLinger(true, 0)
            val sni = if (sniHost.isBlank()) host else sniHost
            // Example: verifyPeer=false and legacyTls=false use a default TLS context with a
            // PermissiveTrustManager, while verifyPeer=true and legacyTls=true use the legacy
            // provider with null trust managers.
            val factory = if (verifyPeer && !legacyTls) {
                SSLSocketFactory.getDefault() as SSLSocketFactory
            } else {
                val context = if (legacyTls) {
                    SSLContext.getInstance("TLS", legacyTlsProvider)
                } else {
                    SSLContext.getInstance("TLS")
                }
                context.init(null, if (verifyPeer) null else arrayOf(PermissiveTrustManager()), secureRandom)
                context.socketFactory
            }
            // The autoClose argument is true, so closing sslSocket also closes the underlying
            // socket.
            sslSocket = factory.createSocket(socket, sni, port, true) as SSLSocket
            val parameters = sslSocket.sslParameters
            parameters.endpointIdentificationAlgorithm = if (verifyPeer) "HTTPS" else null
            // An IPv6 address literal is no host name and is sent without SNI
            if (':' !in sni) parameters.serverNames = listOf(SNIHostName(sni))
            sslSocket.sslParameters = parameters
            // Desired protocols are kept in preference order and reduced to those supported, e.g.
            // if TLSv1.3 is unsupported only TLSv1.2 stays enabled.
            val supported = sslSocket.supportedProtocols.toSet()
            val desired = if (legacyTls) {
                listOf("TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1")
            } else {
                listOf("TLSv1.3", "TLSv1.2")
            }
            sslSocket.enabledProtocols = desired.filter(supported::contains).toTypedArray()
            sslSocket.startHandshake()
            socket.setSoLinger(false, 0)
            return NorveLixStream(sslSocket, socket)
        } catch (exception: Throwable) {
            // Any failure, including the BindException above, closes with a reset and rethrows the
            // original exception.
            runCatching { socket.setSoLinger(true, 0) }
            runCatching { socket.close() }
            sslSocket?.let { runCatching { it.close() } }
            throw exception
        }
    }

    @JvmStatic
    fun randomBytes(length: Int): ByteArray {
        // A length of zero gives an empty array, and a negative length throws before any bytes are
        // drawn.
        return ByteArray(length).also(secureRandom::nextBytes)
    }

    @JvmStatic
    fun rejectIncomingCall(time: Long, number: String): Boolean {
        return CallSettingsStore.rejectsCallAt(time, number)
    }

}
