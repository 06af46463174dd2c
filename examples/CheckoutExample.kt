/*
 * Runs three SDK paths under Robolectric's Android host and prints what each gives back. It opens
 * the web checkout activity with a checkout URL extra and reports the URL its web view loaded. It
 * then builds an intent-mode UPI subscription object and prints its description. Last, it stores a
 * password credential through CredentialBridge and reads it back inside runBlocking.
 */
import android.app.Activity
import android.content.Intent
import app.bridge.CredentialBridge
import com.cashfree.pg.core.api.subscription.upi.CFSubsUpi
import com.cashfree.pg.core.api.ui.CFWebCheckoutActivity
import com.cashfree.pg.core.api.ui.CFWebView
import com.cashfree.pg.core.R
import kotlinx.coroutines.runBlocking
import messages.CreateRequestMessage
import messages.CredentialKind
import messages.GetRequestMessage
import messages.PasswordOptionMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Example, not a test: Robolectric's runner is only the Android host here. */
@RunWith(RobolectricTestRunner::class)
class CheckoutExample {
  @Test
  fun run() {
    val intent = Intent().putExtra(CFWebCheckoutActivity.EXTRA_CHECKOUT_URL, "https://example.com/checkout")
    // setup() takes the activity through create, start and resume before get() hands it back.
    val checkout = Robolectric.buildActivity(CFWebCheckoutActivity::class.java, intent).setup().get()
    val webView = checkout.findViewById<CFWebView>(R.id.cf_web_checkout_web_view)
    // The shadow reports the last URL given to loadUrl, and CFWebCheckoutActivity.loadFlow reads
    // that URL from the extra set above.
    println("Checkout loaded: " + shadowOf(webView).lastLoadedUrl)

    val upi = CFSubsUpi.CFSubsUpiBuilder().setMode(CFSubsUpi.Mode.INTENT).setUPIID("someone@bank").build()
    println(upi.description)

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val bridge = CredentialBridge(activity)
    // runBlocking holds this thread until both calls return, so the read starts only after the
    // store has finished.
    runBlocking {
      bridge.createCredential(activity, CreateRequestMessage(CredentialKind.PASSWORD, id = "asha", password = "s3cret"))
      val result = bridge.getCredential(activity, GetRequestMessage(passwordOption = PasswordOptionMessage()))
      println("Credential user: " + result.username)
    }
  }
}
