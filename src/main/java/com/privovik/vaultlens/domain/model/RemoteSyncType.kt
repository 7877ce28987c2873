package com.privovik.vaultlens.domain.model

/**
 * Remote storage provider types for sync.
 */
enum class RemoteSyncType(val displayName: String) {
    /**
     * NONE means no remote provider is selected for sync.
     */
    NONE("None"),
    WEBDAV("WebDAV"),
    S3("S3 Compatible")
}
