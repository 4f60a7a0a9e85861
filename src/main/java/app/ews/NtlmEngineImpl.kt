package app.ews

import logging.Logger
import java.io.IOException
import jcifs.ntlmssp.Type1Message
import jcifs.ntlmssp.Type2Message
import jcifs.ntlmssp.Type3Message
import jcifs.util.Base64
import org.apache.http.impl.auth.NTLMEngine
import org.apache.http.impl.auth.NTLMEngineException

class NtlmEngineImpl : NTLMEngine {

	/**
	 * Builds the base64-encoded NTLM type 1 message.
	 * @param domain the domain to authenticate with.
	 * @param workstation the workstation to authenticate with.
	 * @return The encoded message.
	 */
	override fun generateType1Msg(domain: String?, workstation: String?): String {
		val t1m = Type1Message(-0x5ff77ffc, domain, workstation)

		return Base64.encode(t1m.toByteArray())
	}

	/**
	 * Builds the base64-encoded NTLM type 3 message answering the server's challenge.
	 * @param username the username to authenticate with.
	 * @param password the password to authenticate with.
	 * @param domain the domain to authenticate with.
	 * @param workstation the workstation to authenticate with.
	 * @param challenge the base64-encoded type 2 message received from the server.
	 * @return The response.
	 */
	@Throws(NTLMEngineException::class)
	override fun generateType3Msg(username: String?, password: String?, domain: String?, workstation: String?, challenge: String?): String {
		val t2m: Type2Message
		t2m = try {
			Type2Message(Base64.decode(challenge))
		} catch (e: IOException) {
			Logger.log("EWS Driver", e.message)
			throw NTLMEngineException("Invalid NTLM type 2 message", e)
		}

		// clear the target type flags
		var flags = t2m.flags
		flags = flags and 0x30000.inv()

		val t3m = Type3Message(t2m, password, domain, username, workstation, flags)

		return Base64.encode(t3m.toByteArray())
	}


}
