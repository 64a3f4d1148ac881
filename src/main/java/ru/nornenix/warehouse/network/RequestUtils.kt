/*
 * Performs an Ion HTTP GET on a link and returns the JSON object it yields, or null when no
 * Context is given.
 */
package ru.nornenix.warehouse.network

import android.content.Context
import android.util.Log

import com.google.gson.JsonElement
import com.koushikdutta.ion.Ion

import ru.norlemex.android.extensions.awaitV2

class RequestUtils {
    companion object {

        /**
         * Ion needs a Context to build the request, and the request future's result comes back
         * through awaitV2.
         */
        suspend fun loadUri(context: Context?, link: String): JsonElement? {
            context?.let {
                Log.d(this::class.java.simpleName, "link $link")
                val future = Ion.with(it)
                    .load("GET", link)
                    .asJsonObject()
                return future.awaitV2()
            }
            return null
        }
    }
}
