/*
 * Messages exchanged with the credential bridge: the requests it receives, the results it returns
 * and the error it raises, each carrying a code the caller can switch on.
 */
package messages

enum class CredentialKind {
  PASSWORD,
  PUBLIC_KEY,
  UNKNOWN,
}

data class CreateRequestMessage(
    val type: CredentialKind,
    val id: String? = null,
    val password: String? = null,
    val requestJson: String? = null,
    val clientDataHash: ByteArray? = null,
    val origin: String? = null,
    val preferImmediatelyAvailable: Boolean? = null,
    val autoSelectAllowed: Boolean? = null,
)

data class PasswordOptionMessage(
    val allowedUserIds: List<String>? = null,
    val autoSelectAllowed: Boolean? = null,
)

data class PasskeyOptionMessage(
    val requestJson: String,
    val clientDataHash: ByteArray? = null,
)

data class GetRequestMessage(
    val passwordOption: PasswordOptionMessage? = null,
    val passkeyOptions: List<PasskeyOptionMessage>? = null,
    val origin: String? = null,
    val preferIdentityDocUi: Boolean? = null,
)

data class CreateResultMessage(
    val type: CredentialKind,
    val responseJson: String? = null,
)

data class GetResultMessage(
    val type: CredentialKind,
    val username: String? = null,
    val password: String? = null,
    val requestJson: String? = null,
)

data class PrepareResultMessage(
    val hasPasswordCredential: Boolean? = null,
    val hasPublicKeyCredential: Boolean? = null,
    val hasGoogleIdCredential: Boolean? = null,
    val hasAnyGoogleIdOption: Boolean? = null,
)

/** Extra detail attached to an error; [reason] is null when there is nothing to add. */
data class ErrorDetails(val reason: String?)

/** A failure with a stable [code], a readable message and optional [details]. */
class CredentialError(val code: String, message: String?, val details: Any?) : Throwable(message)
