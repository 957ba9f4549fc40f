/*
 * Runs a task with coroutines. execute calls onPreExecute on the caller's thread, then
 * doInBackground on Dispatchers.Default, then hands its result to onPostExecute on
 * Dispatchers.Main.
 */
package com.braderel.base

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class CoroutineAsyncTask<Params, Progress, Result> {

    /**
     * A null return is passed unchanged to onPostExecute.
     */
    abstract fun doInBackground(vararg params: Params): Result?

    open fun onPreExecute() {}

    open fun onPostExecute(result: Result?) {}

    open fun onProgressUpdate(vararg values: Progress) {}

    open fun onCancelled(result: Result?) {}

    @Suppress("UNUSED_PARAMETER")
    fun cancel(mayInterruptIfRunning: Boolean) {}

    /**
     * Returns right after launching. The coroutine lives in GlobalScope, so it is not bound to any
     * caller's lifecycle.
     */
    fun execute(vararg params: Params) {
        onPreExecute()
        GlobalScope.launch(Dispatchers.Default) {
            val result = doInBackground(*params)
            withContext(Dispatchers.Main) {
                onPostExecute(result)
            }
        }
    }

    private var isCancelled = false
}
