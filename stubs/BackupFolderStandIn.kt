package com.privovik.vaultlens.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

/**
 * Stand-in for the storage app behind a folder picked with the Storage Access Framework, for tests:
 * it answers the document calls that DocumentFile makes (query a document or its children, create a
 * document, open it) for files under cacheDir/picked, a document's id being its path below that.
 * The picked folder is the document [FOLDER_ID]. (Robolectric's resolver calls the pre-O query form,
 * which the framework's DocumentsProvider refuses, hence a plain ContentProvider.)
 */
class BackupFolderStandIn : ContentProvider() {
    private val base: File get() = File(context!!.cacheDir, "picked")

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val document = File(base, DocumentsContract.getDocumentId(uri))
        val files = if (uri.lastPathSegment == "children") document.listFiles().orEmpty().toList() else listOf(document).filter { it.exists() }
        return MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply {
            files.forEach { file ->
                newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, file.relativeTo(base).path)
                    .add(Document.COLUMN_DISPLAY_NAME, file.name)
                    .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR else "application/zip")
                    .add(Document.COLUMN_FLAGS, if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE)
                    .add(Document.COLUMN_SIZE, file.length())
            }
        }
    }

    /** DocumentsContract.createDocument: the parent's URI comes in the "uri" extra and the new one goes back in it. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        check(method == "android:createDocument") { "Unsupported call $method" }
        val parentUri = checkNotNull(extras?.getParcelable<Uri>("uri"))
        val id = DocumentsContract.getDocumentId(parentUri) + "/" + extras!!.getString(Document.COLUMN_DISPLAY_NAME)
        File(base, id).createNewFile()
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parentUri, id)) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(base, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        const val AUTHORITY = "com.privovik.vaultlens.stubs.documents"
        const val FOLDER_ID = "Backups"
    }
}
