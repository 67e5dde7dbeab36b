/*
 * Checks, under Robolectric, what the provider at ApkProvider.AUTH serves from the app's files
 * directory: the package-archive MIME type, read-only content, an encoded "../" name reduced to
 * its bare file name, and FileNotFoundException for an absent file.
 */
package com.telbenor.track;

import static org.junit.Assert.*;

import android.content.*;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.*;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ApkProviderTest {
    Context c = RuntimeEnvironment.getApplication();
    ContentResolver r = c.getContentResolver();
    Uri u(String name) { return Uri.parse("content://" + ApkProvider.AUTH + "/" + name); }

    @Test public void sharesFilesReadOnlyAsApk() throws Exception {
        Files.write(new File(c.getFilesDir(), "a.apk").toPath(), "apk".getBytes());
        assertEquals("application/vnd.android.package-archive", r.getType(u("a.apk")));
        try (ParcelFileDescriptor p = r.openFileDescriptor(u("a.apk"), "rw")) {
            assertEquals("apk", new String(new FileInputStream(p.getFileDescriptor()).readAllBytes()));
            // Writing through a descriptor opened with "rw" must fail, so the provider is expected
            // to return a read-only descriptor whatever mode is asked for.
            assertThrows(IOException.class, () -> new FileOutputStream(p.getFileDescriptor()).write(1));
        }
        // "../a.apk" keeps only its bare name, so it names files/a.apk and nothing outside
        try (InputStream in = r.openInputStream(u("..%2Fa.apk"))) { assertEquals("apk", new String(in.readAllBytes())); }
        assertThrows(FileNotFoundException.class, () -> r.openInputStream(u("none.apk")));
    }
}
