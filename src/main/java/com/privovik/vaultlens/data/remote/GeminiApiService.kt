/*
 * Retrofit declarations for model listing, content generation and the Files API. Every call
 * returns a Retrofit Response, so a non-2xx reply comes back with its status for the caller to
 * check rather than as an exception. An upload starts with startResumableUpload, and its bytes
 * then go to the returned URL through uploadResumableBytes.
 */
package com.privovik.vaultlens.data.remote

import kotlinx.serialization.json.JsonObject
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Gemini REST calls, relative to https://generativelanguage.googleapis.com/. The API key goes as
 * the `key` query parameter. File names are "files/<id>" and sent unencoded.
 */
interface GeminiApiService {
    @GET("v1beta/models")
    suspend fun listModels(@Query("key") apiKey: String): Response<JsonObject>

    /**
     * The path already holds "models/", so model must be a bare id.
     */
    @POST("v1beta/models/{model}:generateContent")
    suspend fun generateContent(
        @Path("model") model: String,
        @Query("key") apiKey: String,
        @Body body: GeminiGenerateContentRequest,
    ): Response<GeminiGenerateContentResponse>

    /** Opens a resumable upload; the reply's X-Goog-Upload-URL header is where the bytes go. */
    @Headers("X-Goog-Upload-Protocol: resumable", "X-Goog-Upload-Command: start")
    @POST("upload/v1beta/files")
    suspend fun startResumableUpload(
        @Query("key") apiKey: String,
        @Header("X-Goog-Upload-Header-Content-Length") uploadLength: Long,
        @Header("X-Goog-Upload-Header-Content-Type") uploadHeaderContentType: String,
        @Body body: GeminiUploadStartRequest,
    ): Response<Unit>

    @POST
    suspend fun uploadResumableBytes(
        @Url uploadUrl: String,
        @Header("X-Goog-Upload-Offset") uploadOffset: Long,
        @Header("X-Goog-Upload-Command") uploadCommand: String,
        @Body body: RequestBody,
    ): Response<JsonObject>

    /**
     * With encoded = true, "files/abc" yields the path v1beta/files/abc rather than an escaped
     * slash.
     */
    @GET("v1beta/{name}")
    suspend fun getFileStatus(
        @Path("name", encoded = true) fileName: String,
        @Query("key") apiKey: String,
    ): Response<JsonObject>

    @DELETE("v1beta/{name}")
    suspend fun deleteFile(
        @Path("name", encoded = true) fileName: String,
        @Query("key") apiKey: String,
    ): Response<Unit>
}
