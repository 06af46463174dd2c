// Stand-in for a data-transport library's retry scheduler over the platform JobScheduler.
package scheduling

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import transport.EventContext

class RetryScheduler(private val context: Context) {
  /** Schedules [attempt] for the context's backend after an exponential delay, unless one is due. */
  fun schedule(event: EventContext, attempt: Int, force: Boolean) {
    val jobs = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    val id = event.backendName.hashCode()
    if (!force && jobs.allPendingJobs.any { it.id == id && it.extras.getInt("attempt") >= attempt }) return
    val extras = PersistableBundle()
    extras.putString("backendName", event.backendName)
    extras.putInt("attempt", attempt)
    jobs.schedule(JobInfo.Builder(id, ComponentName(context, RetryJobService::class.java))
        .setMinimumLatency(1000L shl attempt.coerceAtMost(20))
        .setExtras(extras)
        .build())
  }
}

class RetryJobService : JobService() {
  override fun onStartJob(params: JobParameters) = false

  override fun onStopJob(params: JobParameters) = false
}
