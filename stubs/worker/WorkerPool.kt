// Stand-in for a database plugin's worker-pool types: a pool that runs posted tasks, and a task.
package worker

interface WorkerPool {
  fun start()

  fun quit()

  fun post(task: DatabaseTask)
}

class DatabaseTask(val runnable: Runnable)
