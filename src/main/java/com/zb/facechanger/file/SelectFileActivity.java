/*
 * Lists the device's JPEG and PNG images, newest modified first, in a four-column grid and loads a
 * banner ad. A background thread reads the media store, skips repeated paths and files that no
 * longer exist, and resolves each thumbnail through ThumbnailProvider. It hands items over in
 * batches of 50 to appendAlbums, which adds them on the UI thread to the list shared with the
 * adapter. The progress bar is hidden by the first batch or, when nothing is found, by the loader
 * at the end. Tapping a cell opens MainActivity with that image's file path.
 */
package com.zb.facechanger.file;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zb.facechanger.R;
import com.zb.facechanger.base.BaseActivity;
import com.zb.facechanger.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectFileActivity extends BaseActivity implements AlbumAdapter.OnItemClickListener {

    /**
     * Shared with the adapter and changed only on the UI thread inside appendAlbums.
     */
    private List<AlbumFileItem> albums = new ArrayList<>();
    private AlbumAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTranslucentStatus();
        setContentView(R.layout.activity_select_file);

        adapter = new AlbumAdapter(this, albums);
        adapter.setOnItemClickListener(this);
        RecyclerView recyclerView = findViewById(R.id.image_list);
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // Runs on its own thread; the grid stays empty and the progress bar shows until the first
        // batch arrives.
        loadAlbums();

        AdView adView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    public void clickBack(View view) {
        finish();
    }

    /**
     * Empty batches are dropped here, so the progress bar stays until the loader hides it. The
     * caller must not reuse the list it passes, since the UI-thread task reads it later.
     */
    public void appendAlbums(final List<AlbumFileItem> newAlbums) {
        if (newAlbums.size() == 0) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progress_bar_container).setVisibility(View.GONE);
                // The old size is the first new position: with 100 items shown and 50 arriving,
                // positions 100 to 149 are reported.
                int start = albums.size();
                albums.addAll(newAlbums);
                Log.i("SelectFileActivity", "notifyItemRangeInserted: start=" + start + ", count=" + newAlbums.size());
                adapter.notifyItemRangeInserted(start, newAlbums.size());
            }
        });
    }

    public void hideProgressBar() {
        findViewById(R.id.progress_bar_container).setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AlbumFileItem item) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("", item.getPath());
        startActivity(intent);
    }

    private void loadAlbums() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One provider per load; it is released on both exit paths below so its worker
                // thread ends.
                ThumbnailProvider thumbnailProvider = new ThumbnailProvider(SelectFileActivity.this);
                // Keyed by file path; media rows that repeat a path are skipped, keeping the first
                // and newest one.
                HashMap<String, AlbumFileItem> pathToItem = new HashMap<>();
                List<AlbumFileItem> albumFileItems = new ArrayList<>();
                final int EACH_COUNT = 50;

                Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] projection = new String[]{
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.DISPLAY_NAME};
                Cursor cursor = getContentResolver().query(external, projection, MediaStore.Images.ImageColumns.MIME_TYPE + "=? or " + MediaStore.Images.ImageColumns.MIME_TYPE + "=?", new String[]{"image/jpeg", "image/png"}, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
                if (cursor != null) {
                    boolean isFirstLoad = true;
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        if (pathToItem.get(path) != null) {
                            continue;
                        }
                        // Media rows can point at deleted files; those are left out.
                        if (!new File(path).exists()) {
                            continue;
                        }
                        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                        int mediaId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                        // May query the media store, generate a bitmap and write a file, which is
                        // why it runs on this thread; the result can be null.
                        String thumbnailPath = thumbnailProvider.getThumbnailPath(mediaId);
                        AlbumFileItem fileItem = new AlbumFileItem(thumbnailPath, mediaId, path, name);
                        pathToItem.put(path, fileItem);
                        albumFileItems.add(fileItem);
                        // With 120 images, batches of 50 and 50 go out here and the last 20 are
                        // sent after the loop.
                        if (albumFileItems.size() >= EACH_COUNT) {
                            // Once the screen is destroyed, reading stops, the cursor is closed
                            // and no further batches are sent.
                            if (!isDestroyed()) {
                                isFirstLoad = false;
                                Log.i("SelectFileActivity", "albumFileItem loaded: count=" + albumFileItems.size());
                                appendAlbums(albumFileItems);
                                // A fresh list, since the one just passed is still read by the
                                // UI-thread task.
                                albumFileItems = new ArrayList<>();
                            } else {
                                cursor.close();
                                thumbnailProvider.release();
                                return;
                            }
                        }
                    }
                    cursor.close();
                    if (albumFileItems.size() > 0) {
                        isFirstLoad = false;
                        Log.i("SelectFileActivity", "albumFileItem loaded: count=" + albumFileItems.size());
                        appendAlbums(albumFileItems);
                    }

                    // Still true only when no item was sent, for example when no image matched;
                    // then nothing else hides the progress bar.
                    if (isFirstLoad) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressBar();
                            }
                        });
                    }
                }
                thumbnailProvider.release();
            }
        }).start();
    }

}
