// Stand-in for the platform's credential service: an in-memory store of passwords and passkeys.
package credman

import android.app.Activity
import android.content.Context
import credentialerrors.CreateException
import credentialerrors.GetException
import credentialerrors.NoCredentialException
import credentials.ClearStateRequest
import credentials.CreationRequest
import credentials.CreationResponse
import credentials.PasskeyCreationRequest
import credentials.PasskeyCreationResponse
import credentials.PasskeyRetrievalOption
import credentials.PasswordCreationRequest
import credentials.PasswordCreationResponse
import credentials.PasswordRetrievalOption
import credentials.PreparedRetrieval
import credentials.RetrievalRequest
import credentials.RetrievalResponse
import credentials.StoredPasskey
import credentials.StoredPassword
import helpers.CredentialValue
import java.util.UUID
import kotlinx.coroutines.yield
import org.json.JSONException
import org.json.JSONObject

class CredentialClient(val context: Context, val mode: Int) {
  private class Passkey(val rpId: String, val id: String, val userHandle: String)

  suspend fun create(activity: Activity, request: CreationRequest): CreationResponse {
    /**
     * A password is stored at once under its id, replacing any earlier one, and this never fails.
     * The platform service instead shows the user a prompt and can end in a cancellation.
     */
    if (request is PasswordCreationRequest) {
      passwords[request.id] = request.password
      return PasswordCreationResponse()
    }
    val json = parse((request as PasskeyCreationRequest).requestJson) { CreateException(SYNTAX_ERROR, it) }
    try {
      val key = Passkey(json.getJSONObject("rp").getString("id"), UUID.randomUUID().toString(),
          json.getJSONObject("user").getString("id"))
      passkeys += key
      return PasskeyCreationResponse(response(key, json, "webauthn.create"))
    } catch (e: JSONException) {
      throw CreateException(SYNTAX_ERROR, e.message)
    }
  }

  /** Answers on a later turn, as the service does, with what the store holds for the options. */
  suspend fun prepare(request: RetrievalRequest): PreparedRetrieval {
    yield()
    val found = request.options.mapNotNull(::find)
    return PreparedRetrieval(if (found.isEmpty()) null else request, found)
  }

  /** Saved credentials stay; the store keeps no sign-in session to drop. */
  suspend fun clearState(request: ClearStateRequest) {}

  companion object {
    private const val SYNTAX_ERROR = "TYPE_SYNTAX_ERROR"
    private val passwords = LinkedHashMap<String, String>()
    private val passkeys = ArrayList<Passkey>()

    suspend fun get(activity: Activity, request: RetrievalRequest): RetrievalResponse =
        RetrievalResponse(request.options.firstNotNullOfOrNull(::find) ?: throw NoCredentialException(null))

    suspend fun getPrepared(activity: Activity, handle: RetrievalRequest) = get(activity, handle)

    private fun find(option: Any): CredentialValue? {
      if (option is PasswordRetrievalOption) {
        val allowed = option.requestData.getStringArrayList("androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS")
        val entry = passwords.entries.firstOrNull { allowed.isNullOrEmpty() || it.key in allowed }
        return entry?.let { StoredPassword(it.key, it.value) }
      }
      val json = parse((option as PasskeyRetrievalOption).requestJson) { GetException(SYNTAX_ERROR, it) }
      val allow = json.optJSONArray("allowCredentials")
      val ids = (0 until (allow?.length() ?: 0)).map { allow!!.getJSONObject(it).getString("id") }
      val key = passkeys.firstOrNull { it.rpId == json.optString("rpId") && (ids.isEmpty() || it.id in ids) }
      return key?.let { StoredPasskey(response(it, json, "webauthn.get")) }
    }

    private fun parse(text: String, failure: (String?) -> Exception): JSONObject =
        try {
          JSONObject(text).apply { getString("challenge") }
        } catch (e: JSONException) {
          throw failure(e.message)
        }

    /**
     * The response holds only id, type, challenge and user handle, with no client data or
     * signature, unlike a real WebAuthn credential response.
     */
    private fun response(key: Passkey, request: JSONObject, kind: String): String =
        JSONObject()
            .put("id", key.id)
            .put("type", "public-key")
            .put("response", JSONObject()
                .put("type", kind)
                .put("challenge", request.getString("challenge"))
                .put("userHandle", key.userHandle))
            .toString()
  }
}
