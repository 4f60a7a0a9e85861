package jalsano

import jalsano.providers.JalsaNoRequestProvider
import jalsano.providers.JalsaNoResponseHandler

import com.microsoft.identity.common.java.net.UrlConnectionHttpClient

class JalsaNoInteractor internal constructor(
        private val httpClient: UrlConnectionHttpClient
        ,private val requestProvider: JalsaNoRequestProvider
        ,private val responseHandler: JalsaNoResponseHandler
) {
    /**
     * Resolved from the runtime class, but the class is final, so this is always
     * "JalsaNoInteractor".
     */
    private val className: String = this::class.java.simpleName

}
