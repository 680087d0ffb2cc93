/*
 * Wraps a value with its load state and an optional error code. Only the error factory sets
 * errorCode; success and loading leave it null.
 */
package com.motorola.ptt.repository

data class Resource<out T>(val status: Status, val data: T?, val errorCode: Int?) {
    enum class Status {
        SUCCESS,
        ERROR,
        LOADING
    }

    companion object {
        fun <T> success(data: T?): Resource<T> {
            return Resource(Status.SUCCESS, data, null)
        }

        fun <T> error(errorCode: Int?, data: T?): Resource<T> {
            return Resource(Status.ERROR, data, errorCode)
        }

        /**
         * Data defaults to null, so a loading state can be made with no cached value.
         */
        fun <T> loading(data: T? = null): Resource<T> {
            return Resource(Status.LOADING, data, null)
        }
    }
}
