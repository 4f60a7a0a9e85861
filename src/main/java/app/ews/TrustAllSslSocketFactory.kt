/*
 * Supplies TLS sockets to Apache HttpClient from its own SSLContext, whose trust manager accepts
 * every certificate chain. The key store goes only to the superclass constructor.
 */
package app.ews

import java.io.IOException
import java.net.Socket
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import org.apache.http.conn.ssl.SSLSocketFactory

class TrustAllSslSocketFactory(store: KeyStore) : SSLSocketFactory(store) {
	private val sslContext = SSLContext.getInstance("TLS")

	init {
		sslContext.init(null, arrayOf(TrustAllManager()), null)
	}

	@Throws(IOException::class)
	override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket {
		val sslSocket = sslContext.socketFactory.createSocket(socket, host, port, autoClose) as SSLSocket
		// Layered sockets still go through the inherited hostname verifier after the handshake
		// setup.
		hostnameVerifier.verify(host, sslSocket)
		return sslSocket
	}

	@Throws(IOException::class)
	override fun createSocket(): Socket {
		return sslContext.socketFactory.createSocket()
	}

	/**
	 * All three methods accept everything: both checks return without throwing, and no issuers are
	 * listed.
	 */
	internal class TrustAllManager : X509TrustManager {

		override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}

		override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}

		override fun getAcceptedIssuers(): Array<X509Certificate>? {
			return null
		}
	}
}
