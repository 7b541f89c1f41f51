/*
 * Shows the device's videos as a grid of cells, each with the video's date text and a thumbnail,
 * and opens the upload settings screen when a thumbnail is tapped, passing along the video's URI,
 * file name, content URI and content type. Thumbnails are looked up first in an in-memory LRU
 * cache keyed by video ID. On a miss, the cell shows a blank placeholder while an AsyncTask loads
 * the thumbnail off the UI thread, adds it to the cache, and sets it on the cell only if the cell
 * still shows the same position. On Android Q and later the thumbnail comes from
 * ContentResolver.loadThumbnail; on older versions it comes from the MediaStore thumbnail query.
 */
package com.pelrifen.echoupload.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrifen.echoupload.ApplicationContext;
import com.pelrifen.echoupload.R;
import com.pelrifen.echoupload.UploadSettingsActivity;
import com.pelrifen.echoupload.model.SystemVideo;

import java.io.IOException;
import java.util.ArrayList;

public class SelectVideoGridAdapter extends RecyclerView.Adapter<SelectVideoGridAdapter.SlideVideoView>{

    private Context _viewContext;
    private LruCache<String, Bitmap> _memoryCache;
    /**
     * Size requested from loadThumbnail on Android Q and later; the older MediaStore path asks for
     * MINI_KIND and does not use this value.
     */
    private static final Size MINI_KIND_SIZE = new Size(384, 512);

    private final ArrayList<SystemVideo> _videoList;

    class SlideVideoView extends RecyclerView.ViewHolder{
        /**
         * Position this holder was last bound to; LoadImage compares it with the position it
         * started for, so a recycled holder does not receive a thumbnail for a different video.
         */
        int mPosition;
        TextView textFileDate;
        ImageView imageThumbnail;


        public SlideVideoView(View itemView) {
            super(itemView);
            this.textFileDate = (TextView) itemView.findViewById(R.id.listVideoDate);
            this.imageThumbnail = (ImageView) itemView.findViewById(R.id.listVideoThumbnail);

        }
    }

    public SelectVideoGridAdapter(Context context, ArrayList<SystemVideo> videoList){
        this._viewContext = context;
        this._videoList = videoList;

        // Heap limit in kilobytes, so that the cache size and sizeOf use the same unit; for
        // example a 256 MB heap gives 262144 KB, and the cache holds up to 32768 KB of bitmaps.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        this._memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    @Override
    public SlideVideoView onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root, the layout_ attributes on the row's root element are not applied from
        // a parent.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_video_row, null);
        return new SlideVideoView(itemView);
    }

    @Override
    public void onBindViewHolder(final SlideVideoView holder, final int mPosition) {
        final SystemVideo currentVideo = _videoList.get(mPosition);
        holder.mPosition = mPosition;
        holder.textFileDate.setText(currentVideo.FileDate);

        // A recycled holder may still show the previous video, so a cache miss first sets the
        // placeholder and only then starts the background load.
        Bitmap thumb = getBitmapFromMemCache(currentVideo.ID);
        if (thumb != null) {
            holder.imageThumbnail.setImageBitmap(thumb);
        } else {
            holder.imageThumbnail.setImageResource(R.drawable.blank_video);
            new LoadImage(mPosition, holder, currentVideo).execute();
        }

        // The listener is set again on every bind, so it captures the video now bound to this
        // holder rather than one bound earlier.
        holder.imageThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent videoSelectIntent = new Intent(_viewContext, UploadSettingsActivity.class);
                videoSelectIntent.putExtra("videoFile", currentVideo.URI);
                videoSelectIntent.putExtra("videoFilename", currentVideo.FileName);
                videoSelectIntent.putExtra("videoContentUri", currentVideo.MediaUri);
                videoSelectIntent.putExtra("VideoContentType", currentVideo.ContentType);
                _viewContext.startActivity(videoSelectIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this._videoList.size();
    }

    /**
     * Loads one thumbnail off the UI thread: doInBackground fetches and caches the bitmap, and
     * onPostExecute runs on the UI thread to show it.
     */
    class LoadImage extends AsyncTask<Object, Void, Bitmap> {

        private final int _position;
        private final SelectVideoGridAdapter.SlideVideoView viewHolder;
        private final SystemVideo currentVideo;

        public LoadImage(int position, SelectVideoGridAdapter.SlideVideoView viewHolder, SystemVideo currentVideo){
            this._position = position;
            this.viewHolder = viewHolder;
            this.currentVideo = currentVideo;
        }

        @Override
        protected Bitmap doInBackground(Object... args) {
            return getBitmap(this.currentVideo);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The bitmap is shown only if the holder has not been rebound to another position
            // while loading and the load produced a bitmap; otherwise the placeholder stays. The
            // cache was already filled in getBitmap in either case.
            if (viewHolder.mPosition == _position && bitmap != null) {
                if (viewHolder.imageThumbnail != null) {
                    viewHolder.imageThumbnail.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Stores the bitmap only when the key and bitmap are non-null and the key is not already
     * cached, so an existing entry is never replaced by a second load of the same video.
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if(key != null)
        {
            if (getBitmapFromMemCache(key) == null) {
                if(bitmap != null) {
                    _memoryCache.put(key, bitmap);
                }
            }
        }
        else
        {
            ApplicationContext.ApiLogger.logString("addBitmapToMemoryCache: Unable to bitmap to memory cache due to NULL key");
        }
    }

    /**
     * A null key is reported as a cache miss rather than passed to LruCache, which does not accept
     * null keys.
     */
    private Bitmap getBitmapFromMemCache(String key) {
        if (key != null) {
            return this._memoryCache.get(key);
        }
        return null;
    }

    /**
     * Runs on the background thread. The video ID is parsed as an integer because the pre-Q
     * MediaStore call takes a numeric ID.
     */
    private Bitmap getBitmap(SystemVideo videoFile){
        int targetId = Integer.parseInt(videoFile.ID);
        ContentResolver cr = _viewContext.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();

        Bitmap curThumbSmall;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            curThumbSmall = null;
            // If loadThumbnail throws an IOException, the result stays null, nothing is cached,
            // and the cell keeps its placeholder.
            try {
                curThumbSmall = ApplicationContext.getContext().getContentResolver().loadThumbnail(Uri.parse(videoFile.MediaUri), MINI_KIND_SIZE, null);
            } catch (IOException e) {
            }
        }
        else{
            curThumbSmall = MediaStore.Video.Thumbnails.getThumbnail(cr, targetId, MediaStore.Images.Thumbnails.MINI_KIND, options);
        }
        if(videoFile.ID != null)
        {
            addBitmapToMemoryCache(videoFile.ID, curThumbSmall);
        }
        else
        {
            ApplicationContext.ApiLogger.logString("getBitmap: Unable to bitmap to memory cache due to NULL id");
        }

        return curThumbSmall;
    }
}
