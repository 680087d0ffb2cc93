/*
 * Gives subclassing repositories a shared OkHttpClient, Gson helpers and an enqueue that refuses
 * calls while MainApp reports forced trade synchronization.
 */
package com.motorola.ptt.repository

import android.app.Application

import com.google.gson.Gson
import com.motorola.ptt.MainApp

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Callback

open class BaseRepository(application: Application, val timeoutInSeconds: Long = 50L) {

    val gson =  Gson()
    /**
     * Every request passes through TokenInterceptor. Read, write and connect share one timeout of
     * 50 seconds unless a subclass passes another.
     */
    var client = OkHttpClient.Builder()
            .addInterceptor(TokenInterceptor(application))
            .readTimeout(timeoutInSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutInSeconds, TimeUnit.SECONDS)
            .connectTimeout(timeoutInSeconds, TimeUnit.SECONDS)
            .build()

    inline fun <reified T> T.toJson(): String {
        return gson.toJson(this)
    }

    /**
     * Serializes the request headers and the body's toString() result. If that throws, the
     * exception message is returned instead.
     */
    inline fun <T> Call<T>.toJson(): String {
        return try {
            val requestToJson = request().let {
                mapOf("headers" to it.headers.toMultimap(),
                        "body" to it.body?.toString())
            }.toJson()
            requestToJson
        } catch (e: Exception) {
            try {
                e.message.orEmpty()
            } catch (e: Exception) {
                return ""
            }
        }
    }

    fun <T> Call<T>.enqueueIfNotSyncing(callback: Callback<T>) {
        // While syncing, the call is never enqueued, and the callback fails at once on the calling
        // thread with a message that includes the request JSON.
        if (MainApp.isTradeForcingSynchronization()) {
            "Operation aborted because we are forcing trade synchronization.\n"
                    .plus(toJson()).let {
                        callback.onFailure(this, Exception(it))
                    }
        } else {
            enqueue(callback)
        }
    }

}
