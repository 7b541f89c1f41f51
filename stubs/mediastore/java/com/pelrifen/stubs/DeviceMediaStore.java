/*
 * Stand-in for the device's MediaStore (a ContentProvider under MediaStore.AUTHORITY), for the upload
 * tests: Robolectric has no media provider. It keeps video rows whose DATA is a file in DCIM, as the
 * media scanner or the camera leave them, and serves one thumbnail for every video.
 */
package com.pelrifen.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceMediaStore extends ContentProvider {
    /** The data set's 2 s clip, the thumbnail served for every video, and when each video was recorded. */
    public static final String CLIP = "stubs/server/data/echo-media/media/sd_primary.mp4";
    public static final String THUMBNAIL = "stubs/server/data/echo-media/media/poster_primary.png";
    public static final Date RECORDED = new Date(1_700_000_000_000L);

    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A video already on the device: a copy of the data set's clip, recorded at RECORDED. */
    public Uri add(String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.DURATION, 2000);
        values.put(MediaStore.Video.Media.RESOLUTION, "320x240");
        Uri uri = insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        record(uri);
        return uri;
    }

    /** What the camera does with the row it is given: writes the clip into it, at RECORDED, 2 s long. */
    public void record(Uri uri) throws Exception {
        Files.copy(Paths.get(CLIP), file(uri).toPath(), StandardCopyOption.REPLACE_EXISTING);
        file(uri).setLastModified(RECORDED.getTime());
        for (String volume : new String[] {MediaStore.VOLUME_EXTERNAL, MediaStore.VOLUME_EXTERNAL_PRIMARY}) {
            Uri each = ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(volume), ContentUris.parseId(uri));
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), each),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        }
    }

    public File file(Uri uri) {
        long id = ContentUris.parseId(uri);
        for (ContentValues row : rows) {
            if (row.getAsLong(MediaStore.Video.Media._ID) == id) return new File(row.getAsString(MediaStore.Video.Media.DATA));
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String last = uri.getLastPathSegment();
        for (ContentValues row : rows) {
            if (last.matches("\\d+") && !row.getAsString(MediaStore.Video.Media._ID).equals(last)) continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.Video.Media._ID, rows.size() + 1);
        row.put(MediaStore.Video.Media.DATA, new File(dcim, values.getAsString(MediaStore.Video.Media.DISPLAY_NAME)).getPath());
        row.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal)
            throws FileNotFoundException {
        return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(THUMBNAIL), ParcelFileDescriptor.MODE_READ_ONLY), 0, -1);
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
