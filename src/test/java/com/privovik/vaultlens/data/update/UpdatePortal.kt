package com.privovik.vaultlens.data.update

import com.privovik.vaultlens.data.NpmStandIn
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory

/**
 * The update site stand-in (stubs/update-portal.sh) on 127.0.80.1:443, where the test JVM's hosts
 * file maps vaultlens.example. It offers version code 7, with this build's resources as the APK.
 */
internal class UpdatePortal : Closeable {
    private val work: File = Files.createTempDirectory("update-portal").toFile()
    private val server = NpmStandIn(ADDRESS, 443, "./update-portal.sh", work.path, ADDRESS, APK.path)

    /**
     * Adds the certificate the portal made at start to the JVM's trust store as it stands (the
     * JDK's own when none is set), for HTTP clients built after this; [Closeable.close] puts the
     * previous trust store back.
     */
    fun trust(): Closeable {
        val previous = TRUST_KEYS.associateWith { System.getProperty(it) }
        val current = previous.getValue(TRUST_KEYS[0])?.let(::File) ?: File(System.getProperty("java.home"), "lib/security/cacerts")
        val store = KeyStore.getInstance(previous.getValue(TRUST_KEYS[2]) ?: KeyStore.getDefaultType()).apply {
            current.inputStream().use { load(it, (previous.getValue(TRUST_KEYS[1]) ?: PASSWORD).toCharArray()) }
            setCertificateEntry("update-portal", File(work, "cert.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
        }
        val storeFile = File.createTempFile("trust", ".p12", work).apply { outputStream().use { store.store(it, PASSWORD.toCharArray()) } }
        TRUST_KEYS.zip(listOf(storeFile.path, PASSWORD, store.type)).forEach { (key, value) -> System.setProperty(key, value) }
        return Closeable { previous.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) } }
    }

    override fun close() = server.close()

    companion object {
        const val ADDRESS = "127.0.80.1"
        val APK: File = File("target/resources.ap_").absoluteFile
        private const val PASSWORD = "changeit"
        private val TRUST_KEYS = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
    }
}
