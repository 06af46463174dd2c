// Stand-in for a sign-in service's request, response and option types.
package credentials

import android.os.Bundle
import helpers.CredentialValue

class ClearStateRequest

abstract class CreationRequest

class PasswordCreationRequest(
    val id: String,
    val password: String,
    val origin: String?,
    val preferImmediatelyAvailable: Boolean,
    val autoSelectAllowed: Boolean,
) : CreationRequest()

class PasskeyCreationRequest(
    val requestJson: String,
    val clientDataHash: ByteArray?,
    val preferImmediatelyAvailable: Boolean,
    val origin: String?,
) : CreationRequest()

abstract class CreationResponse

class PasswordCreationResponse : CreationResponse()

class PasskeyCreationResponse(val registrationResponseJson: String) : CreationResponse()

class PasswordRetrievalOption(
    val type: String,
    val requestData: Bundle,
    val candidateQueryData: Bundle,
    val autoSelectAllowed: Boolean,
    val allowedProviders: Set<String>,
    val priority: Int,
)

class PasskeyRetrievalOption(val clientDataHash: ByteArray?, val requestJson: String)

class RetrievalRequest(val options: List<Any>, val origin: String?, val preferIdentityDocUi: Boolean)

class RetrievalResponse(val credential: CredentialValue)

class StoredPassword(val id: String, val password: String) :
    CredentialValue("android.credentials.TYPE_PASSWORD_CREDENTIAL")

class StoredPasskey(val authenticationResponseJson: String) :
    CredentialValue("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL")

fun interface ResultCheck {
  fun evaluate(): Any?
}

/** What a prepare found: [pendingHandle] retrieves it later, null when nothing matched. */
class PreparedRetrieval(val pendingHandle: RetrievalRequest?, private val found: List<CredentialValue>) {
  // The store keeps no federated sign-ins and offers no remote options.
  val authenticationResults: ResultCheck? = null
  val remoteResults = ResultCheck { false }

  fun hasCredentialResults(type: String) = found.any { it.type == type }
}
