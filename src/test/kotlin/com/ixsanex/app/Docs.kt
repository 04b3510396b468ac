package com.ixsanex.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.nio.file.Files

/** Test documents: what the pickers and CreateDoc hand back, at content://docs/<name>. */
class Docs : ContentProvider() {
    companion object {
        /**
         * Created once when the companion loads and shared by every test in the process; files
         * persist between tests.
         */
        val dir: File = Files.createTempDirectory("docs").toFile()
        fun put(name: String, data: ByteArray): Uri = uri(name).also { File(dir, name).writeBytes(data) }
        fun uri(name: String): Uri = Uri.parse("content://docs/$name")
        fun bytes(name: String) = File(dir, name).readBytes()
    }

    private fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
