/*
 * Lets other apps read files from this app's private files directory through content URIs. Opened
 * files are always read-only and typed as Android package archives. Queries, inserts, updates and
 * deletes are accepted but do nothing.
 */
package com.telbenor.track;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class ApkProvider extends ContentProvider {
    public static final String AUTH = "com.telbenor.track.apk";
    @Override public boolean onCreate() { return true; }
    /**
     * The mode argument is ignored, so every caller gets a read-only descriptor. A missing file
     * surfaces as FileNotFoundException from open.
     */
    @Override public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
        // only the bare file name is used so the path cannot leave the files directory
        File f = new File(getContext().getFilesDir(), new File(u.getLastPathSegment()).getName());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * Every URI reports the APK type whatever file it names, which lets a receiver treat the
     * stream as an installable package.
     */
    @Override public String getType(Uri u) { return "application/vnd.android.package-archive"; }
    @Override public Cursor query(Uri u,String[]p,String s,String[]a,String o){return null;}
    @Override public Uri insert(Uri u, ContentValues v){return null;}
    @Override public int delete(Uri u,String s,String[]a){return 0;}
    @Override public int update(Uri u,ContentValues v,String s,String[]a){return 0;}
}
