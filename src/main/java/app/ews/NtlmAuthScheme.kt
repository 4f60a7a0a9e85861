package app.ews

import org.apache.http.auth.AuthScheme
import org.apache.http.auth.AuthSchemeFactory
import org.apache.http.impl.auth.NTLMScheme
import org.apache.http.params.HttpParams

/**
 * Registered as "ntlm" with EwsDriver's HTTP client: each request gets an NTLM scheme whose
 * messages are built by JCIFS through [NtlmEngineImpl].
 */
class NtlmAuthScheme : AuthSchemeFactory {
    override fun newInstance(params: HttpParams?): AuthScheme = NTLMScheme(NtlmEngineImpl())
}
