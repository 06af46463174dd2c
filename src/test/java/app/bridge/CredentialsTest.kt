/*
 * Robolectric tests of CredentialBridge's credential API, driven with message objects and a live
 * activity inside runBlocking. fails() turns either a result or a CredentialError into one line,
 * "ok …" or code, details and message, and compares only the first expected.length characters, so
 * a test can pin just a code or a code plus the start of a message.
 */
package app.bridge

import android.app.Activity
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import messages.*
import messages.CredentialKind.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CredentialsTest {
  private val act = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val bridge = CredentialBridge(act)

  private suspend fun fails(expected: String, block: suspend () -> Any?) {
    // Any exception other than CredentialError escapes and fails the test.
    val got = try { "ok ${block()}" } catch (e: CredentialError) { "${e.code} ${e.details} ${e.message}" }
    assertEquals(expected, got.take(expected.length))
  }

  private fun keyGet(json: String) = GetRequestMessage(passkeyOptions = listOf(PasskeyOptionMessage(json)))

  @Test fun createAndGet() = runBlocking {
    assertEquals(CreateResultMessage(PASSWORD), bridge.createCredential(act, CreateRequestMessage(PASSWORD, "ann", "pw")))
    val made = bridge.createCredential(act, CreateRequestMessage(PUBLIC_KEY,
        requestJson = """{"challenge":"c0","rp":{"id":"rp.test"},"user":{"id":"u1"}}"""))
    // The new passkey's id is read back so the get below can list it in allowCredentials.
    val id = JSONObject(made.responseJson!!).getString("id")
    assertEquals(GetResultMessage(PASSWORD, "ann", "pw"), bridge.getCredential(act, GetRequestMessage(PasswordOptionMessage(listOf("ann")))))
    val got = bridge.getCredential(act, keyGet("""{"challenge":"c1","rpId":"rp.test","allowCredentials":[{"id":"$id"}]}"""))
    val json = JSONObject(got.requestJson!!)
    // The response echoes challenge "c1" from this get and user id "u1" from the creation.
    assertEquals("$PUBLIC_KEY $id c1 u1", "${got.type} ${json["id"]} ${json.getJSONObject("response")["challenge"]} ${json.getJSONObject("response")["userHandle"]}")
  }

  @Test fun prepareOnceAndClear() = runBlocking {
    bridge.createCredential(act, CreateRequestMessage(PASSWORD, "bo", "x"))
    val request = GetRequestMessage(PasswordOptionMessage(listOf("bo")))
    assertEquals(PrepareResultMessage(true, false, false, false), bridge.prepareGetCredential(request))
    // A prepared credential is used up by one getPreparedCredential, so the next call fails.
    assertEquals("x", bridge.getPreparedCredential(act).password)
    val none = "NO_PREPARED_CREDENTIAL null Call prepareGetCredential before getPreparedCredential."
    fails(none) { bridge.getPreparedCredential(act) }
    // UNDISPATCHED runs the prepare on this thread up to its first suspension, so it is still in
    // flight when clearCredentialState runs, and it must end as PREPARE_GET_CREDENTIAL_CANCELED.
    val inFlight = async(start = CoroutineStart.UNDISPATCHED) { fails("PREPARE_GET_CREDENTIAL_CANCELED") { bridge.prepareGetCredential(request) } }
    bridge.clearCredentialState()
    inFlight.await()
    fails(none) { bridge.getPreparedCredential(act) }
    // A prepare that matches nobody still succeeds; the failure only shows on the get, as
    // NO_CREDENTIAL.
    bridge.prepareGetCredential(GetRequestMessage(PasswordOptionMessage(listOf("nobody"))))
    fails("NO_CREDENTIAL null No prepared credentials available.") { bridge.getPreparedCredential(act) }
  }

  @Test fun errors() = runBlocking {
    fails("NO_ACTIVITY") { bridge.getCredential(null, GetRequestMessage()) }
    // A password entry with no password, a passkey with no request JSON and an UNKNOWN kind are
    // all rejected as INVALID_REQUEST.
    for (req in listOf(CreateRequestMessage(PASSWORD, "a"), CreateRequestMessage(PUBLIC_KEY), CreateRequestMessage(UNKNOWN)))
      fails("INVALID_REQUEST") { bridge.createCredential(act, req) }
    fails("INVALID_REQUEST null At least one credential option must be provided.") { bridge.getCredential(act, GetRequestMessage()) }
    fails("NO_CREDENTIAL null No credential found") { bridge.getCredential(act, keyGet("""{"challenge":"c","rpId":"no.test"}""")) }
    // Malformed request JSON is reported with TYPE_SYNTAX_ERROR in the details.
    fails("CREATE_CREDENTIAL_FAILED TYPE_SYNTAX_ERROR") { bridge.createCredential(act, CreateRequestMessage(PUBLIC_KEY, requestJson = "{}")) }
    fails("GET_CREDENTIAL_FAILED TYPE_SYNTAX_ERROR") { bridge.getCredential(act, keyGet("[")) }
  }
}
