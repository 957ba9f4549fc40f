// Stand-in for Play Core 1.x (com.google.android.play.core.tasks.Task): a task that is already
// complete when it is handed out, so every listener added to it is called right away.
package com.google.android.play.core.tasks

class Task<T> internal constructor(private val value: T?, private val exception: Exception? = null) {

    val isSuccessful: Boolean
        get() = exception == null

    /** The value of a successful task; a failed task throws with its exception as the cause. */
    val result: T?
        get() {
            if (exception != null) throw RuntimeException(exception)
            return value
        }

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        if (exception == null) listener.onSuccess(value)
        return this
    }

    /**
     * For lambdas: the value is handed on as T, as Java callers see it. It is null only for
     * Task<Void?>, which stands for Java's Task<Void> so that a lambda takes the null.
     */
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> =
        addOnSuccessListener(OnSuccessListener<T> { listener(it as T) })

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        if (exception != null) listener.onFailure(exception)
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
