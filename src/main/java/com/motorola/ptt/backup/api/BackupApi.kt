package com.motorola.ptt.backup.api

import com.motorola.ptt.backup.remote.BackupInfoResponse

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Streaming

/**
 * Defines the REST API endpoints for backup operations.
 *
 * This interface is intended for use with Retrofit to generate
 * the networking code for communicating with the backup service.
 *
 * Endpoints:
 * - POST v2/handshake: Validates / initializes communication.
 * - POST v2/contentUpload: Uploads a file (multipart).
 * - GET v2/contentDownload: Downloads file content with range support.
 * - GET v2/backupInformation: Retrieves info about available backups.
 */
interface BackupApi {

    /**
     * Every endpoint sends the request description in the Content-Info header.
     */
    @POST("v2/handshake")
    fun doHandshake(
        @Header("Content-Info") request: String
    ): Call<Any>

    /**
     * Chunked upload: Content-Range gives the byte span of the part being sent.
     */
    @Multipart
    @POST("v2/contentUpload")
    fun upload(
        @Header("Content-Info") request: String,
        @Header("Content-Range") range: String,
        @Part file: MultipartBody.Part
    ): Call<Void>

    /**
     * Streaming keeps Retrofit from reading the whole body into memory, so the caller must read
     * and close the ResponseBody.
     */
    @Streaming
    @GET("v2/contentDownload")
    fun download(
        @Header("Content-Info") request: String,
        @Header("Range") range: String,
    ): Call<ResponseBody>

    @GET("v2/backupInformation")
    fun getBackupInfo(
        @Header("Content-Info") request: String,
    ): Call<BackupInfoResponse>
}
