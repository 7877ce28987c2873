package com.privovik.vaultlens.ui.components

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands vault files to other apps through the app's FileProvider, with read permission granted on
 * the content URI.
 */
object ShareUtils {
    fun openFile(context: Context, file: File, mimeType: String) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(contentUri(context, file), mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        start(context, Intent.createChooser(intent, "Open with"))
    }

    fun shareFile(context: Context, file: File, mimeType: String, chooserTitle: String) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, contentUri(context, file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        start(context, Intent.createChooser(intent, chooserTitle))
    }

    private fun contentUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    private fun start(context: Context, chooser: Intent) {
        // A chooser started from a non-Activity context needs its own task.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(chooser)
    }
}
