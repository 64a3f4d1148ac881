/*
 * Pairs a value with a load status and an optional failure. Only error sets a failure; success and
 * loading leave it null.
 */
package ru.nornenix.warehouse.models

data class Resource<T, U>(val status: Status, val data: T?, val failure: U?) {
    companion object {
        fun <T, U> success(data: T?): Resource<T, U> {
            return Resource(Status.SUCCESS, data, null)
        }

        fun <T, U> error(failure: U?, data: T? = null): Resource<T, U> {
            return Resource(Status.ERROR, data, failure)
        }

        fun <T, U> loading(data: T?): Resource<T, U> {
           return Resource(Status.LOADING, data,null)
        }
    }
}
