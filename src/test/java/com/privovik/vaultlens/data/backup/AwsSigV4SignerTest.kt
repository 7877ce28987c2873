package com.privovik.vaultlens.data.backup

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AwsSigV4SignerTest {
    @Test
    fun signatureMatchesAwsPublishedExample() {
        // "GET Bucket Lifecycle" example of the AWS Signature Version 4 docs for S3 (header-based auth).
        val signed = AwsSigV4Signer.signRequest(
            method = "GET",
            url = "https://examplebucket.s3.amazonaws.com/?lifecycle",
            payloadSha256 = AwsSigV4Signer.EMPTY_PAYLOAD_SHA256,
            accessKey = "AKIAIOSFODNN7EXAMPLE",
            secretKey = "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY",
            instant = Instant.parse("2013-05-24T00:00:00Z"),
        )
        assertEquals(AwsSigV4Signer.sha256Hex(ByteArray(0)), AwsSigV4Signer.EMPTY_PAYLOAD_SHA256)
        assertTrue(signed.authorization, signed.authorization.startsWith(
            "AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, " +
                "SignedHeaders=host;x-amz-content-sha256;x-amz-date, ",
        ))
        assertTrue(signed.authorization, signed.authorization.endsWith(
            "Signature=fea454ca298b7da1c68078a5d1bdbfbbe0d65c699e0f91ac7a200a0136783543",
        ))
        assertEquals("20130524T000000Z", signed.toHeaderMap()["x-amz-date"])
    }
}
