/*
 * Forwards each emitted share request to ShareUtils.shareFile, passing the request's file, MIME
 * type and chooser title unchanged along with the held Context.
 */
package com.privovik.vaultlens.ui.settings

import android.content.Context

import com.privovik.vaultlens.ui.components.ShareUtils

import kotlinx.coroutines.flow.FlowCollector

internal class ShareRequestCollector(
    private val context: Context,
) : FlowCollector<ShareFileRequest> {
    override suspend fun emit(request: ShareFileRequest) {
        ShareUtils.shareFile(
            context = context,
            file = request.file,
            mimeType = request.mimeType,
            chooserTitle = request.chooserTitle,
        )
    }
}
