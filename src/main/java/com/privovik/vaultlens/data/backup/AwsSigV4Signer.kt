/*
 * Builds AWS Signature Version 4 headers for S3-style PUT and HEAD calls without an SDK. Each
 * public sign method reduces its payload to a SHA-256 hex string and passes it to signRequest.
 * signRequest puts the URL's path, the query and three fixed headers into canonical form, hashes
 * that into a string to sign, and HMACs it with a key derived from the secret, date, region and
 * service. The caller must send the returned headers unchanged, because the signature covers host,
 * date and payload hash. The object keeps no mutable state, and its formatters and hex table are
 * immutable.
 */
package com.privovik.vaultlens.data.backup

import java.io.File
import java.io.FileInputStream
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Manual AWS Signature Version 4 signer for S3-compatible HTTP calls.
 *
 * Supports:
 *
 * - PUT object upload with a local file or byte array payload
 * - HEAD object metadata requests
 *
 * File payloads are hashed by streaming the file in fixed-size chunks.
 */
object AwsSigV4Signer {
    const val ALGORITHM = "AWS4-HMAC-SHA256"
    /**
     * Sent as the payload hash for HEAD requests, which carry no body; it is only passed through,
     * never computed here.
     */
    const val EMPTY_PAYLOAD_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855"

    /**
     * Carries the four header values a request must send so that it matches what was signed;
     * amzContentSha256 must equal the hash that went into the canonical request.
     */
    data class SignedRequestHeaders(
        val authorization: String,
        val amzDate: String,
        val amzContentSha256: String,
        val host: String,
    ) {
        /**
         * A linked map keeps the insertion order, so callers iterating it add headers in the order
         * listed.
         */
        fun toHeaderMap(): Map<String, String> = linkedMapOf(
            "Authorization" to authorization,
            "x-amz-date" to amzDate,
            "x-amz-content-sha256" to amzContentSha256,
            "Host" to host,
        )
    }

    /**
     * Hashes the file by streaming it before signing, so the file must not change between signing
     * and upload or the server-side hash check fails.
     */
    fun signPut(
        url: String,
        payloadFile: File,
        accessKey: String,
        secretKey: String,
        region: String = "us-east-1",
        service: String = "s3",
        instant: Instant = Instant.now(),
    ): SignedRequestHeaders {
        return signRequest(
            method = "PUT",
            url = url,
            payloadSha256 = sha256Hex(payloadFile),
            accessKey = accessKey,
            secretKey = secretKey,
            region = region,
            service = service,
            instant = instant,
        )
    }

    /**
     * The same as the file overload, but it hashes an in-memory body in one call.
     */
    fun signPut(
        url: String,
        payloadBytes: ByteArray,
        accessKey: String,
        secretKey: String,
        region: String = "us-east-1",
        service: String = "s3",
        instant: Instant = Instant.now(),
    ): SignedRequestHeaders = signRequest(
        method = "PUT",
        url = url,
        payloadSha256 = sha256Hex(payloadBytes),
        accessKey = accessKey,
        secretKey = secretKey,
        region = region,
        service = service,
        instant = instant,
    )

    fun signHead(
        url: String,
        accessKey: String,
        secretKey: String,
        region: String = "us-east-1",
        service: String = "s3",
        instant: Instant = Instant.now(),
    ): SignedRequestHeaders = signRequest(
        method = "HEAD",
        url = url,
        payloadSha256 = EMPTY_PAYLOAD_SHA256,
        accessKey = accessKey,
        secretKey = secretKey,
        region = region,
        service = service,
        instant = instant,
    )

    /**
     * Blank region or service falls back to the defaults. A blank access key or an empty secret
     * fails require with IllegalArgumentException before any URL parsing.
     */
    fun signRequest(
        method: String,
        url: String,
        payloadSha256: String,
        accessKey: String,
        secretKey: String,
        region: String = "us-east-1",
        service: String = "s3",
        instant: Instant = Instant.now(),
    ): SignedRequestHeaders {
        val normalizedAccessKey = accessKey.trim()
        val normalizedSecretKey = secretKey
        val normalizedRegion = region.trim().ifEmpty { "us-east-1" }
        val normalizedService = service.trim().ifEmpty { "s3" }
        val normalizedMethod = method.trim().uppercase(Locale.US)
        require(normalizedAccessKey.isNotEmpty()) { "AWS access key cannot be empty" }
        require(normalizedSecretKey.isNotEmpty()) { "AWS secret key cannot be empty" }

        val uri = URL(url)
        val host = if (uri.port != -1 && uri.port != uri.defaultPort) {
            "${uri.host}:${uri.port}"
        } else {
            uri.host
        }
        // Both stamps come from the same instant, so the date in the credential scope always
        // matches the date part of x-amz-date.
        val amzDate = AMZ_DATE_FORMATTER.format(instant)
        val dateStamp = DATE_STAMP_FORMATTER.format(instant)
        val canonicalUri = buildCanonicalUri(uri.path)
        val canonicalQuery = buildCanonicalQuery(uri.query)
        // Header names must appear in sorted order and match signedHeaders exactly. Each line ends
        // with '\n', and the extra '\n' appended below yields the blank line the canonical format
        // expects.
        val canonicalHeaders = buildString {
            append("host:")
            append(host.lowercase(Locale.US))
            append('\n')
            append("x-amz-content-sha256:")
            append(payloadSha256)
            append('\n')
            append("x-amz-date:")
            append(amzDate)
            append('\n')
        }
        val signedHeaders = "host;x-amz-content-sha256;x-amz-date"
        val canonicalRequest = buildString {
            append(normalizedMethod)
            append('\n')
            append(canonicalUri)
            append('\n')
            append(canonicalQuery)
            append('\n')
            append(canonicalHeaders)
            append('\n')
            append(signedHeaders)
            append('\n')
            append(payloadSha256)
        }
        // The scope binds the signature to one day, region and service; the server rebuilds it
        // from the Credential field.
        val credentialScope = "$dateStamp/$normalizedRegion/$normalizedService/aws4_request"
        val stringToSign = buildString {
            append(ALGORITHM)
            append('\n')
            append(amzDate)
            append('\n')
            append(credentialScope)
            append('\n')
            append(sha256Hex(canonicalRequest))
        }
        val signingKey = deriveSigningKey(
            secretKey = normalizedSecretKey,
            dateStamp = dateStamp,
            region = normalizedRegion,
            service = normalizedService,
        )
        // The final signature is lowercase hex of HMAC-SHA256(signingKey, stringToSign), 64
        // characters long.
        val signature = toHex(hmacSha256(signingKey, stringToSign))
        val authorization = buildString {
            append(ALGORITHM)
            append(" Credential=")
            append(normalizedAccessKey)
            append('/')
            append(credentialScope)
            append(", SignedHeaders=")
            append(signedHeaders)
            append(", Signature=")
            append(signature)
        }
        return SignedRequestHeaders(
            authorization = authorization,
            amzDate = amzDate,
            amzContentSha256 = payloadSha256,
            host = host,
        )
    }

    fun deriveSigningKey(
        secretKey: String,
        dateStamp: String,
        region: String,
        service: String = "s3",
    ): ByteArray {
        // Each step keys the next HMAC with the previous output: "AWS4"+secret, then date, region
        // and service, and finally the literal "aws4_request".
        val kDate = hmacSha256(("AWS4" + secretKey).toByteArray(Charsets.UTF_8), dateStamp)
        val kRegion = hmacSha256(kDate, region)
        val kService = hmacSha256(kRegion, service)
        return hmacSha256(kService, "aws4_request")
    }

    fun sha256Hex(text: String): String = sha256Hex(text.toByteArray(Charsets.UTF_8))

    fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return toHex(digest)
    }

    fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(STREAM_BUFFER_SIZE)
        // Reads in 64 KiB chunks, so memory stays constant for any file size; read returns -1 at
        // end of file, which ends the loop.
        FileInputStream(file).use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return toHex(digest.digest())
    }

    fun hmacSha256(key: ByteArray, data: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(data.toByteArray(Charsets.UTF_8))
    }

    /**
     * Percent-encode per AWS Signature V4 rules:
     * - Unreserved characters: A-Z a-z 0-9 - _ . ~
     * - Slash is kept as-is when [encodeSlash] is false.
     */
    fun awsUriEncode(value: String, encodeSlash: Boolean = true): String {
        val bytes = value.toByteArray(Charsets.UTF_8)
        val out = StringBuilder(bytes.size)
        for (b in bytes) {
            val ch = b.toInt() and 0xFF
            val unreserved =
                (ch in 'A'.code..'Z'.code) ||
                    (ch in 'a'.code..'z'.code) ||
                    (ch in '0'.code..'9'.code) ||
                    ch == '-'.code || ch == '_'.code || ch == '.'.code || ch == '~'.code
            when {
                unreserved -> out.append(ch.toChar())
                ch == '/'.code && !encodeSlash -> out.append('/')
                else -> {
                    out.append('%')
                    out.append(HEX_CHARS[ch ushr 4].uppercaseChar())
                    out.append(HEX_CHARS[ch and 0x0F].uppercaseChar())
                }
            }
        }
        return out.toString()
    }

    private fun buildCanonicalUri(rawPath: String?): String {
        if (rawPath.isNullOrEmpty() || rawPath == "/") return "/"
        // Splitting on '/' gives a leading empty segment for absolute paths, so the join restores
        // the leading slash. For example, "/my%20dir/a b" becomes ["", "my%20dir", "a b"] and then
        // "/my%20dir/a%20b".
        val segments = rawPath.split('/')
        val rebuilt = segments.joinToString("/") { segment ->
            val decoded = runCatching {
                URLDecoder.decode(segment, "UTF-8")
            }.getOrDefault(segment)
            awsUriEncode(decoded, encodeSlash = true)
        }
        return if (rebuilt.startsWith("/")) rebuilt else "/$rebuilt"
    }

    private fun buildCanonicalQuery(rawQuery: String?): String {
        if (rawQuery.isNullOrBlank()) return ""
        // Each pair is decoded, re-encoded, and then sorted by key and then value. For example,
        // "b=2&a=1&a" gives (b,2), (a,1), (a,"") and then "a=&a=1&b=2"; a key without '=' gets an
        // empty value.
        return rawQuery
            .split('&')
            .filter { it.isNotEmpty() }
            .map {
                val eqIdx = it.indexOf('=')
                val rawK = if (eqIdx >= 0) it.substring(0, eqIdx) else it
                val rawV = if (eqIdx >= 0) it.substring(eqIdx + 1) else ""
                val decodedK = runCatching {
                    URLDecoder.decode(rawK, "UTF-8")
                }.getOrDefault(rawK)
                val decodedV = runCatching {
                    URLDecoder.decode(rawV, "UTF-8")
                }.getOrDefault(rawV)
                awsUriEncode(decodedK, true) to awsUriEncode(decodedV, true)
            }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .joinToString("&") { (k, v) -> "$k=$v" }
    }

    /**
     * Each byte maps to two lowercase hex digits, so a 32-byte digest yields 64 characters.
     */
    private fun toHex(bytes: ByteArray): String {
        val out = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            val v = bytes[i].toInt() and 0xFF
            out[i * 2] = HEX_CHARS[v ushr 4]
            out[i * 2 + 1] = HEX_CHARS[v and 0x0F]
        }
        return String(out)
    }

    private val HEX_CHARS = "0123456789abcdef".toCharArray()
    private const val STREAM_BUFFER_SIZE = 64 * 1024

    /**
     * The zone is required because an Instant carries none; the pattern gives yyyyMMdd'T'HHmmss'Z'
     * in UTC, and the date stamp is its first eight characters.
     */
    private val AMZ_DATE_FORMATTER: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.US).withZone(ZoneOffset.UTC)

    private val DATE_STAMP_FORMATTER: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US).withZone(ZoneOffset.UTC)
}
