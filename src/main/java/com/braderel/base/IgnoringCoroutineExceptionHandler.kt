/*
 * A coroutine context element under the caller's key that swallows every uncaught coroutine
 * exception.
 */
package com.braderel.base

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * To act as the scope's exception handler, key must be CoroutineExceptionHandler.Key.
 */
class IgnoringCoroutineExceptionHandler(key: CoroutineContext.Key<*>)
    : AbstractCoroutineContextElement(key)
    , CoroutineExceptionHandler
{
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Uncaught coroutine exceptions are ignored.
    }
}
