/*
 * Uploads an encrypted backup archive to the remote target chosen in settings and checks that the
 * target is reachable. The target is either a WebDAV server, reached by a Basic-auth PUT, or an
 * S3-compatible bucket, reached by a SigV4-signed PUT. Both public suspend entry points switch to
 * the IO dispatcher and turn every thrown exception into Result.failure through runCatching. They
 * then branch on remoteSyncType to protocol helpers, which share URL normalization, path encoding
 * and error building. Settings are read on each call rather than stored, and every blocking
 * response is closed by use.
 */
package com.privovik.vaultlens.data.backup

import com.privovik.vaultlens.data.security.AppSettings
import com.privovik.vaultlens.domain.model.Formatters
import com.privovik.vaultlens.domain.model.RemoteSyncType
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class RemoteEndpointBackupProvider(
    private val settings: AppSettings,
    private val httpClient: OkHttpClient = defaultHttpClient(),
) : BackupProvider {

    /**
     * Computed on every access, so the label follows the current remoteSyncType rather than the
     * value at construction.
     */
    override val name: String
        get() = when (settings.remoteSyncType) {
            RemoteSyncType.WEBDAV -> "WebDAV"
            RemoteSyncType.S3 -> "S3 Compatible"
            RemoteSyncType.NONE -> "Remote Sync"
        }

    /**
     * A missing file fails require and the NONE case fails through error(). Both exceptions are
     * caught by runCatching, so callers get Result.failure instead of a throw. On success the
     * value is a readable summary string.
     */
    override suspend fun uploadBackup(encryptedZip: File): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            require(encryptedZip.exists() && encryptedZip.isFile) {
                "Encrypted backup archive not found: ${encryptedZip.name}"
            }
            when (settings.remoteSyncType) {
                RemoteSyncType.WEBDAV -> uploadViaWebDav(encryptedZip)
                RemoteSyncType.S3 -> uploadViaS3(encryptedZip)
                RemoteSyncType.NONE -> error("Remote sync is disabled")
            }
        }
    }

    /**
     * Unlike upload, this checks no file. Validation errors from the helpers also arrive as
     * Result.failure.
     */
    override suspend fun testConnection(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            when (settings.remoteSyncType) {
                RemoteSyncType.WEBDAV -> testWebDavConnection()
                RemoteSyncType.S3 -> testS3Connection()
                RemoteSyncType.NONE -> error("Remote sync is disabled")
            }
        }
    }

    private fun uploadViaWebDav(encryptedZip: File): String {
        val endpoint = normalizedEndpointUrl()
        val pathSegment = encodePathSegments(settings.remoteBucketOrPath)
        val fileName = AwsSigV4Signer.awsUriEncode(encryptedZip.name, encodeSlash = true)
        val targetUrl = buildString {
            append(endpoint)
            // Skipping the path when it is empty avoids a double slash between the endpoint and
            // the file name.
            if (pathSegment.isNotEmpty()) {
                append('/')
                append(pathSegment)
            }
            append('/')
            append(fileName)
        }
        val request = Request.Builder()
            .url(targetUrl)
            .put(encryptedZip.asRequestBody(ZIP_MEDIA_TYPE))
            .apply {
                applyWebDavAuthIfConfigured(this)
            }
            .build()
        // Any non-2xx status becomes an IOException, which uploadBackup turns into a failed
        // Result.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw buildHttpFailure("WebDAV upload failed", response.code, response.message)
            }
            return "WebDAV uploaded ${encryptedZip.name} (${Formatters.formatFileSize(encryptedZip.length())}) [HTTP ${response.code}]"
        }
    }

    private fun testWebDavConnection(): String {
        val endpoint = normalizedEndpointUrl()
        val pathSegment = encodePathSegments(settings.remoteBucketOrPath)
        // The trailing slash addresses the folder as a collection rather than as a file.
        val targetUrl = (if (pathSegment.isEmpty()) endpoint else "$endpoint/$pathSegment") + "/"
        val propfindRequest = Request.Builder()
            .url(targetUrl)
            .method("PROPFIND", ByteArray(0).toRequestBody(null))
            .header(HEADER_DEPTH, "0")
            .apply {
                applyWebDavAuthIfConfigured(this)
            }
            .build()
        httpClient.newCall(propfindRequest).execute().use { response ->
            if (response.isSuccessful || response.code == 207) {
                return "WebDAV endpoint reachable [HTTP ${response.code}]"
            }
            // Credential rejections end the check at once, without trying the fallback methods.
            if (response.code == 401 || response.code == 403) {
                throw buildHttpFailure("WebDAV authentication failed", response.code, response.message)
            }
            // Only 405 and 501, which mean the method is unsupported, leave this block and reach
            // the HEAD/OPTIONS probes below.
            if (response.code != 405 && response.code != 501) {
                throw buildHttpFailure("WebDAV check failed", response.code, response.message)
            }
        }

        // PROPFIND not supported by the server: probe with plain HTTP methods instead.
        var lastFailure: IOException? = null
        // HEAD is tried before OPTIONS. The first 2xx returns and 401/403 throws. Any other status
        // is kept as lastFailure, so the error thrown after the loop describes the OPTIONS
        // attempt.
        listOf("HEAD", "OPTIONS").forEach { method ->
            val fallbackRequest = Request.Builder()
                .url(targetUrl)
                .method(method, null)
                .apply {
                    applyWebDavAuthIfConfigured(this)
                }
                .build()
            httpClient.newCall(fallbackRequest).execute().use { response ->
                if (response.isSuccessful) {
                    return "WebDAV endpoint reachable via $method [HTTP ${response.code}]"
                }
                if (response.code == 401 || response.code == 403) {
                    throw buildHttpFailure("WebDAV authentication failed", response.code, response.message)
                }
                lastFailure = buildHttpFailure("$method failed", response.code, response.message)
            }
        }
        throw lastFailure ?: IOException("Unable to verify WebDAV endpoint")
    }

    private fun uploadViaS3(encryptedZip: File): String {
        val endpoint = normalizedEndpointUrl()
        // Throws IllegalArgumentException before any request if the bucket setting is blank.
        val (bucket, prefix) = parseS3BucketAndPrefix()
        val accessKey = settings.remoteAccessKeyOrUser.trim()
        // The secret is used untrimmed, while the access key is trimmed.
        val secretKey = settings.remoteSecretKeyOrPass
        require(accessKey.isNotEmpty() && secretKey.isNotEmpty()) {
            "S3 access key and secret key are required"
        }

        val encodedBucket = AwsSigV4Signer.awsUriEncode(bucket, encodeSlash = true)
        val encodedPrefix = encodePathSegments(prefix)
        val encodedFileName = AwsSigV4Signer.awsUriEncode(encryptedZip.name, encodeSlash = true)
        // Path-style object URL: endpoint/bucket[/prefix]/file.
        val objectUrl = buildString {
            append(endpoint)
            append('/')
            append(encodedBucket)
            if (encodedPrefix.isNotEmpty()) {
                append('/')
                append(encodedPrefix)
            }
            append('/')
            append(encodedFileName)
        }

        // A blank region falls back to us-east-1.
        val region = settings.remoteRegion.trim().ifEmpty { "us-east-1" }
        // The signature covers this exact URL. The request below must therefore use objectUrl
        // unchanged, or the server will reject the signature.
        val signedHeaders = AwsSigV4Signer.signPut(
            url = objectUrl,
            payloadFile = encryptedZip,
            accessKey = accessKey,
            secretKey = secretKey,
            region = region,
            "s3",
        )
        val request = Request.Builder()
            .url(objectUrl)
            .put(encryptedZip.asRequestBody(ZIP_MEDIA_TYPE))
            .apply {
                // header() replaces any earlier value with the same name, so each signed header is
                // sent exactly once.
                signedHeaders.toHeaderMap().forEach { (header, value) ->
                    header(header, value)
                }
            }
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw buildHttpFailure("S3 upload failed", response.code, response.message)
            }
            return "S3 uploaded ${encryptedZip.name}" +
                " to $bucket (${Formatters.formatFileSize(encryptedZip.length())}) [HTTP ${response.code}]"
        }
    }

    /**
     * Ignores the prefix and issues a signed HEAD on the bucket itself, which checks both the
     * credentials and that the bucket exists.
     */
    private fun testS3Connection(): String {
        val endpoint = normalizedEndpointUrl()
        val (bucket, _) = parseS3BucketAndPrefix()
        val accessKey = settings.remoteAccessKeyOrUser.trim()
        val secretKey = settings.remoteSecretKeyOrPass
        require(accessKey.isNotEmpty() && secretKey.isNotEmpty()) {
            "S3 access key and secret key are required"
        }
        val encodedBucket = AwsSigV4Signer.awsUriEncode(bucket, encodeSlash = true)
        val bucketUrl = "$endpoint/$encodedBucket"
        val region = settings.remoteRegion.trim().ifEmpty { "us-east-1" }
        val signedHeaders = AwsSigV4Signer.signHead(
            url = bucketUrl,
            accessKey = accessKey,
            secretKey = secretKey,
            region = region,
            "s3",
        )
        val request = Request.Builder()
            .url(bucketUrl)
            .head()
            .apply {
                signedHeaders.toHeaderMap().forEach { (header, value) ->
                    header(header, value)
                }
            }
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw buildHttpFailure("S3 bucket HEAD failed", response.code, response.message)
            }
            return "S3 bucket '$bucket' verified [HTTP ${response.code}]"
        }
    }

    private fun applyWebDavAuthIfConfigured(requestBuilder: Request.Builder) {
        val username = settings.remoteAccessKeyOrUser
        val password = settings.remoteSecretKeyOrPass
        // If either field is set, Basic auth is added, including an empty password. If both are
        // empty, the request is sent without an Authorization header.
        if (username.isNotEmpty() || password.isNotEmpty()) {
            requestBuilder.header(HEADER_AUTHORIZATION, Credentials.basic(username, password, Charsets.UTF_8))
        }
    }

    private fun normalizedEndpointUrl(): String {
        val normalized = settings.remoteEndpointUrl.trim().trimEnd('/')
        require(normalized.startsWith("http://") || normalized.startsWith("https://")) {
            "Remote endpoint URL must start with http:// or https://"
        }
        return normalized
    }

    private fun parseS3BucketAndPrefix(): Pair<String, String> {
        // For example, " /bk/daily/x/ " becomes "bk/daily/x", giving bucket "bk" and prefix
        // "daily/x". With just "bk" the prefix is "".
        val raw = settings.remoteBucketOrPath.trim().trim('/')
        require(raw.isNotEmpty()) {
            "S3 bucket name is required"
        }
        val bucket = raw.substringBefore('/')
        val prefix = raw.substringAfter('/', missingDelimiterValue = "").trim('/')
        return bucket to prefix
    }

    /**
     * Splits on '/', trims each segment and drops empty ones, then encodes each segment
     * separately. So " a / /b " gives "a/b", and a blank input gives "", which callers check
     * before adding a slash.
     */
    private fun encodePathSegments(rawPath: String): String {
        return rawPath
            .trim()
            .split('/')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("/") { segment ->
                AwsSigV4Signer.awsUriEncode(segment, encodeSlash = true)
            }
    }

    private fun buildHttpFailure(
        prefix: String,
        status: Int,
        message: String,
    ): IOException {
        // For 401, 403 and 404 a fixed explanation replaces the server's reason phrase. Other
        // codes keep the phrase, or "HTTP error" when the phrase is blank, as it is under HTTP/2.
        val detail = when (status) {
            401, 403 -> "Authentication or permissions rejected"
            404 -> "Target path or bucket not found"
            else -> message.ifBlank { "HTTP error" }
        }
        return IOException("$prefix (HTTP $status: $detail)")
    }

    companion object {
        private const val HEADER_AUTHORIZATION = "Authorization"
        private const val HEADER_DEPTH = "Depth"
        private val ZIP_MEDIA_TYPE = "application/zip".toMediaType()

        /**
         * Used only when the constructor gets no client. Connect fails after 30 s, writing the
         * request body after 180 s, and reading after 120 s.
         */
        fun defaultHttpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build()
        }
    }
}
