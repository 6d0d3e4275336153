/*
 * Stand-in for the device's media provider (MediaStore), which Robolectric lacks: the images
 * collection content://media/external/images/media with the columns the app uses (_id,
 * _display_name, relative_path, mime_type) in an in-memory SQLite table, and each row's bytes in a
 * file of its own. Tests and runs register it for the "media" authority.
 */
package com.cyvatra.orapronobis.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class MediaStoreStandIn : ContentProvider() {

    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, relative_path TEXT, mime_type TEXT)",
        )
        dir = File(context!!.cacheDir, "media-stand-in").apply { mkdirs() }
        return true
    }

    /** The row id of an item uri (…/images/media/<id>), or null for the collection. */
    private fun idOf(uri: Uri): String? = uri.pathSegments.getOrNull(3)

    private fun selection(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = idOf(uri) ?: return selection to args
        return (if (selection == null) "_id=?" else "_id=? AND ($selection)") to arrayOf(id) + args.orEmpty()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (where, args) = selection(uri, selection, selectionArgs)
        return db.query("images", projection, where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, db.insert("images", null, values).toString())

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = selection(uri, selection, selectionArgs)
        return db.update("images", values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = selection(uri, selection, selectionArgs)
        db.query("images", arrayOf("_id"), where, args, null, null, null).use { c ->
            while (c.moveToNext()) File(dir, c.getLong(0).toString()).delete()
        }
        return db.delete("images", where, args)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, idOf(uri)!!), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
}
