// Stand-in for a coroutine helper library's scopes, jobs, names and dispatchers (handed on to kotlinx.coroutines).
package async

import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

typealias Scope = CoroutineScope

typealias ParentTask = Job

typealias ScopeName = CoroutineName

fun ChildJob(parent: ParentTask): Job = Job(parent)

fun ExecutorDispatcher(executor: Executor) = executor.asCoroutineDispatcher()

object Scopes {
  fun create(context: CoroutineContext): Scope = CoroutineScope(context)

  fun newSupervisor(): Job = SupervisorJob()
}
