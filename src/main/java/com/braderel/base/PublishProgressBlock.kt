/*
 * Suspend block that hands stored progress values to the task's onProgressUpdate, spread as
 * varargs.
 */
package com.braderel.base

import kotlinx.coroutines.CoroutineScope

class PublishProgressBlock<Progress>(
    private val task: CoroutineAsyncTask<*, Progress, *>,
    private val progress: Array<out Progress>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        task.onProgressUpdate(*progress)
    }
}
