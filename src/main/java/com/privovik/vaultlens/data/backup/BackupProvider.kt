/*
 * Contract for a backup destination: upload an encrypted archive, or test reachability.
 */
package com.privovik.vaultlens.data.backup

import java.io.File

interface BackupProvider {
    val name: String

    suspend fun uploadBackup(encryptedZip: File): Result<String>

    suspend fun testConnection(): Result<String>
}
