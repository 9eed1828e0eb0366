/*
 * Finds a small thumbnail file for a media id by trying, in order, the media store's thumbnail
 * table, a cache folder under DCIM with files named by id, and finally generating a micro
 * thumbnail and saving it there as JPEG. Construction creates that folder and starts a thread that
 * trims it above 200 files. It also starts a worker that turns queued ids into paths and posts
 * them to a listener on the main thread until release is called. The static cacheLock keeps folder
 * listing and trimming in all instances from overlapping.
 */
package com.zb.facechanger.file;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class ThumbnailProvider {

    public interface OnThumbnailListener {

        void onThumbnailReady(int mediaId, String thumbnailPath);

    }

    private static final File thumbnailDir = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/Face/thumbnail");

    private Context context;

    /**
     * Static because the folder is static: a trim started by one provider must not run while
     * another lists the folder.
     */
    private static final Object cacheLock = new Object();
    private final Object queueLock = new Object();

    /**
     * Read and changed only while holding queueLock; the worker waits on that lock when the queue
     * is empty.
     */
    private Queue<Integer> pendingQueue = new LinkedList<>();

    private OnThumbnailListener listener;

    private Handler mainHandler;

    private boolean released = false;

    public ThumbnailProvider(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        if (!thumbnailDir.exists()) {
            thumbnailDir.mkdirs();
        }

        cleanOldThumbnails();

        // Worker: takes ids from the queue and posts each id and path to the listener on the main
        // thread. Path lookup happens while queueLock is held, so adding to the queue waits for
        // it. The released flag, set by release, is checked before and after each item and before
        // each wait.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!released) {
                    synchronized (queueLock) {
                        // The size check and the wait happen under the same lock that release
                        // takes, so its notify cannot slip in between them.
                        if (pendingQueue.size() > 0) {
                            if (released) {
                                return;
                            }
                            final int id = pendingQueue.remove();
                            final String path = getThumbnailPath(id);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The path may be null; the listener is read on the main
                                    // thread when the post runs, not when the id was taken.
                                    if (listener != null) {
                                        listener.onThumbnailReady(id, path);
                                    }
                                }
                            });

                            if (released) {
                                return;
                            }
                        } else if (!released) {
                            try {
                                queueLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Ends the worker thread; the provider takes no more ids after it.
     */
    public void release() {
        synchronized (queueLock) {
            released = true;
            // Wakes a waiting worker so it sees the flag and exits; ids still queued are dropped.
            queueLock.notify();
        }
    }

    private void cleanOldThumbnails() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (cacheLock) {
                    File[] files = thumbnailDir.listFiles();
                    // Trims only above 200 files; with 230 files, 30 random picks are made.
                    if (files != null && files.length > 200) {
                        Log.i("ThumbnailProvider", "start clean thumbnail file, thumbnail count=" + files.length);
                        int count = files.length - 200;
                        while (count-- > 0) {
                            // Picks fall between 0 and length minus 2, so the last listed file is
                            // never chosen, and a pick that lands on an already cleared slot
                            // deletes nothing.
                            int nextIndex = (int) (Math.random() * (files.length - 1));
                            if (files[nextIndex] != null) {
                                files[nextIndex].delete();
                                Log.i("ThumbnailProvider", "delete: " + files[nextIndex].getPath());
                                files[nextIndex] = null;
                            }
                        }
                    }
                }
            }
        }).start();
    }

    public String getThumbnailPath(int mediaId) {
        // The media store query runs before taking cacheLock, so it does not block trimming.
        String path = queryThumbnailPath(mediaId);
        synchronized (cacheLock) {
            if (path != null) {
                // A media store path is used only when its file still exists on disk.
                if (new File(path).exists()) {
                    return path;
                }
            }

            // Cached files are named by the bare media id, for example 1234, with no extension.
            // The listing is null when the folder is missing or can't be read.
            File[] files = thumbnailDir.listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (file.getName().equals(mediaId + "")) {
                    return file.getPath();
                }
            }
        }

        // Runs outside cacheLock; the bitmap is null when the media store cannot make a thumbnail.
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, MediaStore.Images.Thumbnails.MICRO_KIND, null);

        if (bitmap != null) {
            // Uses the same bare-id name the listing above looks for, so the next call finds this
            // file.
            File saveFile = new File(thumbnailDir.getPath() + "/" + mediaId);
            try {
                saveBitmap(bitmap, saveFile);
                return saveFile.getPath();
            } catch (IOException e) {
                e.printStackTrace();
                // Removes a partly written file so a later lookup does not return it by name.
                saveFile.delete();
            }
        }

        // Callers get null when no source worked; the adapter then shows an empty cell.
        return null;
    }

    private String queryThumbnailPath(int mediaId) {
        // No selection is passed, so every thumbnail row is scanned and compared in code; the
        // first row with a matching image id wins.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA
        }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int thumbnailId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                if (thumbnailId == mediaId) {
                    String thumbnailPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                    cursor.close();
                    return thumbnailPath;
                }
            }

            cursor.close();
        }

        return null;
    }

    private static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        // Recreates the folder if it was removed after construction.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            fileOutputStream.flush();
        }
    }

}
