/*
 * Turns a callback-based Future into a suspend call: the coroutine waits until the future's
 * callback delivers a result or an exception, and cancelling the coroutine cancels the future.
 */
package ru.norlemex.android.extensions

import android.util.Log
import com.koushikdutta.async.future.Future
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Future<T>.awaitV2(): T {
    return suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation {
            Log.d(Future::class.java.simpleName, "invokeOnCancellation")
            Log.d(Future::class.java.simpleName, "it $it")
            cancel(true)
        }

        setCallback { ex, result ->
            if (ex != null)
                cont.resumeWithException(ex)
            else
                cont.resume(result)
        }
    }
}
