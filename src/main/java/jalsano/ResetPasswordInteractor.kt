/*
 * Keeps an HTTP client, request provider and response handler given to a module-internal
 * constructor, together with its simple class name.
 */
package jalsano

import jalsano.providers.JalsaNoRequestProvider
import jalsano.providers.JalsaNoResponseHandler

import com.microsoft.identity.common.java.net.UrlConnectionHttpClient

class ResetPasswordInteractor internal constructor(
        private val httpClient: UrlConnectionHttpClient
        ,private val requestProvider: JalsaNoRequestProvider
        ,private val responseHandler: JalsaNoResponseHandler
) {
    private val className: String = ResetPasswordInteractor::class.java.simpleName

}
