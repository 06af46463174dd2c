/*
 * Robolectric tests of CredentialBridge as a worker thread, as an insertion-ordered map holding
 * lifecycle helpers, and as a retrying task. helper() builds a ConnectionHelper whose manager
 * records each message as what/arg1/status and whose callback returns the mutable status field, so
 * a test can change that answer between calls. Messages go through the main looper, so tests call
 * idle() before reading them.
 */
package app.bridge

import android.app.job.JobScheduler
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import lifecycle.ConnectionHelper
import lifecycle.ConnectionManager
import lifecycle.FailedConnection
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import scheduling.RetryScheduler
import services.ConnectionOutcome
import services.FeatureValue
import transport.EventContext
import upload.RetryTask
import worker.DatabaseTask

@RunWith(RobolectricTestRunner::class)
class WorkerAndHelpersTest {
  private val app = RuntimeEnvironment.getApplication()
  private val messages = ArrayList<String>()
  private var status = 0
  private val key = "ConnectionlessLifecycleHelper"

  private fun helper() = ConnectionHelper(app, ConnectionManager(Handler(Looper.getMainLooper()) {
    messages += "${it.what}/${it.arg1}/${(it.obj as ConnectionOutcome?)?.statusCode}"; true
  })) { _, _ -> status }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test fun workerRunsTasksInOrder() {
    val pool = CredentialBridge(Process.THREAD_PRIORITY_BACKGROUND)
    pool.start()
    val seen = LinkedBlockingQueue<String>()
    for (i in 1..3) pool.post(DatabaseTask {
      seen += "$i ${Thread.currentThread().name} ${Process.getThreadPriority(Process.myTid())}"
    })
    // Tasks run one at a time, in the order they were posted, at THREAD_PRIORITY_BACKGROUND, which
    // is 10; the five-second poll keeps a stalled worker from hanging the test.
    for (i in 1..3) assertEquals("$i Sqflite 10", seen.poll(5, SECONDS))
    pool.quit()
    // A second quit() must not throw, and afterwards the delegate reads null.
    pool.quit()
    assertNull(pool.delegate)
  }

  @Test fun putGrowsAndKeepsOrder() {
    val map = CredentialBridge(0, 0.toByte())
    val values = List(5) { FeatureValue() }
    values.forEachIndexed { i, v -> map.put("n$i", v) }
    // Starting from capacity 0, five puts must grow the backing array, which keeps keys and values
    // interleaved in insertion order.
    assertEquals(values.flatMapIndexed { i, v -> listOf("n$i", v) }, (map.delegate as Array<*>).take(10))
    assertEquals(5, map.getRequestToken)
  }

  @Test fun lifecycleHelpers() {
    val map = CredentialBridge(10, 0.toByte())
    val first = helper()
    map.addConnectionlessHelper(first)
    // Adding the same helper twice under its fixed tag is rejected.
    assertEquals("LifecycleCallback with tag $key already added to this fragment.",
        assertThrows(IllegalArgumentException::class.java) { map.addConnectionlessHelper(first) }.message)
    first.failure.set(FailedConnection(ConnectionOutcome(7, null, null), 4))
    val saved = Bundle().also(map::saveState)
    // The bundle keeps the pending failure under the helper's tag: a resolving flag, client id 4
    // and status 7.
    assertEquals("true 4 7", saved.getBundle(key)!!.run { "${getBoolean("resolving_error")} ${getInt("failed_client_id")} ${getInt("failed_status")}" })
    first.failure.set(null)
    map.restoreState(saved)
    assertEquals(7, first.failure.get()!!.result.statusCode)
    // A fresh map restored from the bundle passes the saved failure to a helper added later, but
    // only after the main looper runs.
    val restored = CredentialBridge(10, 0.toByte())
    restored.restoreState(saved)
    val added = helper()
    restored.addConnectionlessHelper(added)
    assertNull(added.failure.get())
    idle()
    assertEquals(4, added.failure.get()!!.clientId)
  }

  @Test fun activityResults() {
    val map = CredentialBridge(10, 0.toByte())
    val h = helper()
    map.addConnectionlessHelper(h)
    fun result(request: Int, result: Int, failed: Int?, data: Intent? = null): String {
      h.failure.set(failed?.let { FailedConnection(ConnectionOutcome(it, null, null), 4) })
      messages.clear()
      map.onActivityResult(request, result, data)
      idle()
      return "$messages ${h.failure.get()?.result?.statusCode}"
    }
    // For request 1: result -1 (RESULT_OK) clears the failure and sends message 3; result 0 sends
    // message 5 with the status from the intent extra if present, else 13; any other result keeps
    // status 7.
    assertEquals("[3/0/null] null", result(1, -1, 7))
    assertEquals("[5/4/9] null", result(1, 0, 7, Intent().putExtra("<<ResolutionFailureErrorDetail>>", 9)))
    assertEquals("[5/4/13] null", result(1, 0, 7))
    assertEquals("[5/4/7] null", result(1, 5, 7))
    // For request 2 the callback decides: status 0 clears with message 3, status 18 equal to the
    // failure keeps it silently, and status 9 sends message 5 with the original status 7.
    assertEquals("[3/0/null] null", result(2, 0, 7))
    status = 18
    assertEquals("[] 18", result(2, 0, 18))
    status = 9
    assertEquals("[5/4/7] null", result(2, 0, 7))
  }

  @Test fun retrySchedulesNextAttempt() {
    CredentialBridge(2, 0, RetryTask(RetryScheduler(app)), EventContext("backend")).execute()
    // Attempt 2 leaves exactly one pending job, for the same backend with attempt 3.
    val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
    assertEquals("backend 3", "${job.extras.getString("backendName")} ${job.extras.getInt("attempt")}")
  }
}
