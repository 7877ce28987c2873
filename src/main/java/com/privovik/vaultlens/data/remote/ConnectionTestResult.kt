/*
 * Holds a connection test's latency in milliseconds, model name and message.
 */
package com.privovik.vaultlens.data.remote

data class ConnectionTestResult(
    val latencyMs: Long,
    val modelName: String,
    val message: String,
)
