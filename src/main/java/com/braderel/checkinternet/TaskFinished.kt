/*
 * Generic callback delivering a finished task's result of type T.
 */
package com.braderel.checkinternet

interface TaskFinished<T> {
    fun onTaskFinished(data: T)
}
