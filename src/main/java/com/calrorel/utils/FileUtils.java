/*
 * Reads and writes a Bundle as the raw Parcel dump of it, the same form AssetUtils.readBundle
 * reads from assets.
 */
package com.calrorel.utils;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reading a Bundle back only works on bytes that write produced, since they are Parcel's own
 * layout and not a portable format.
 */
public class FileUtils
{
    @SuppressLint("ParcelClassLoader")
    public static Bundle readBundle( final File file ) throws IOException {
        // The whole file is loaded into memory in one read before parsing starts.
        byte[] data = Files.readAllBytes( file.toPath() );
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall( data, 0, data.length );
            // unmarshall leaves the read position at the end of the data, so it must be reset to
            // zero or readBundle would find nothing to read.
            parcel.setDataPosition( 0 );
            return parcel.readBundle();
        } finally {
            // Recycling in finally returns the parcel to the pool even when parsing throws.
            parcel.recycle();
        }
    }

    public static void write( final File file, final Bundle bundle ) throws IOException {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle( bundle );
            try ( FileOutputStream out = new FileOutputStream( file ) ) {
                // marshall copies the parcel's full contents, which here hold only the bundle
                // written just above.
                out.write( parcel.marshall() );
            }
        } finally {
            parcel.recycle();
        }
    }
}
