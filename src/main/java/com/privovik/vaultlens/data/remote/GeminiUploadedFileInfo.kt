/*
 * Internal record of an uploaded file's name, URI and state, with error text defaulting to null.
 */
package com.privovik.vaultlens.data.remote

internal data class GeminiUploadedFileInfo(
    val name: String,
    val uri: String,
    val state: String,
    val errorMessage: String? = null,
)
