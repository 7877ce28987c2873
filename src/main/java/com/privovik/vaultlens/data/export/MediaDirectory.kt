/*
 * Returns a File named vaultlens_media under the app's filesDir, built anew on each call without
 * creating anything on disk.
 */
package com.privovik.vaultlens.data.export

import android.content.Context
import java.io.File

internal class MediaDirectory(
    private val context: Context
) : () -> File {
    override fun invoke(): File = File(context.filesDir, "vaultlens_media")
}
