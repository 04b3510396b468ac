/*
 * Shares cached files by content URI: uriFor builds the address, dir ensures the folder exists,
 * and both openFile and query resolve the URI through file(), which throws FileNotFoundException
 * for a missing segment or file.
 */
package com.ixsanex.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves only files placed in "<cacheDir>/share/".
 * Read-only, single owned directory. Only the last name component of the
 * requested path is used, so the lookup stays inside that directory.
 */
class ShareProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.ixsanex.app.share"
        /**
         * mkdirs runs on every call, so callers can write into the returned folder without
         * checking that it exists.
         */
        fun dir(ctx: Context): File = File(ctx.cacheDir, "share").apply { mkdirs() }
        fun uriFor(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")
    }

    private fun file(uri: Uri): File {
        val seg = uri.lastPathSegment ?: throw FileNotFoundException()
        // one path segment only, no separators
        val base = File(dir(context!!), File(seg).name)
        if (!base.exists()) throw FileNotFoundException()
        return base
    }

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? {
        // For example, "Report.PDF" yields "pdf" and maps to application/pdf. A name with no dot
        // yields an empty extension and falls back to octet-stream.
        val ext = uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase().orEmpty()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    /**
     * The requested mode is ignored, so the descriptor is always read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val f = file(uri)
        // Projection, selection and sort order are ignored, so every query returns exactly one row
        // with name and size.
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf(f.name, f.length()))
        }
    }

    /**
     * Writes are unsupported: insert returns null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ) = 0
}
