// Stand-in for a data-transport library's upload retry task.
package upload

import scheduling.RetryScheduler

class RetryTask(val scheduler: RetryScheduler)
