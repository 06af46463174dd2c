// Stand-in for a sign-in service's exception types.
package credentialerrors

open class CreateException(private val type: String, message: String?) : Exception(message) {
  fun errorType() = type
}

class CreateCanceledException : CreateException("TYPE_USER_CANCELED", null)

open class GetException(private val type: String, message: String?) : Exception(message) {
  fun errorType() = type
}

class GetCanceledException : GetException("TYPE_USER_CANCELED", null)

class NoCredentialException(message: String?) : GetException("TYPE_NO_CREDENTIAL", message)

class ClearStateException(val errorType: String, message: String?) : Exception(message)
