/*
 * Robolectric tests for the album screen SelectFileActivity, its AlbumAdapter and
 * ThumbnailProvider, over a MediaHost provider with one row per added file. Each test writes small
 * JPEGs into the cache, registers them and starts the activity. It then uses waitUntil so the
 * loader threads and the main looper can progress before anything is asserted. The tests cover
 * newest-first order and 50-row batches, dropping unusable rows, cell size, and opening the tapped
 * image. They also cover shutdown while loading, a missing thumbnail folder and an empty album.
 * waitUntil is shared with MainScreenTest.
 */
package com.zb.facechanger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zb.facechanger.file.AlbumAdapter;
import com.zb.facechanger.file.AlbumFileItem;
import com.zb.facechanger.file.SelectFileActivity;
import com.zb.facechanger.file.ThumbnailProvider;
import com.zb.facechanger.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    /**
     * JUnit creates a new test instance per method, so each test installs a fresh provider with an
     * empty table.
     */
    private final MediaHost media = MediaHost.install();

    private static File image(File folder, String name, long modified) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real, decodable 16x16 JPEG.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // addImage reads this time into date_modified in seconds, which the album orders by.
        file.setLastModified(modified);
        return file;
    }

    /** Runs the main looper while the worker threads load, for up to 15 s. */
    static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of a 50 ms sleep plus 50 ms of main-looper time, so posted callbacks
        // run, stopping early once done. It returns quietly on timeout, and the callers assert
        // afterwards.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void gridListsTheFolderNewestFirstInBatchesAndOpensTheTappedImage() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos");
        folder.mkdirs();
        List<File> images = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            // Times rise by one second with i, so photo59 is the newest.
            images.add(image(folder, "photo" + i + ".jpg", 1_000_000_000_000L + i * 1000L));
            media.addImage(images.get(i));
        }
        media.addImage(images.get(59));                                   // a repeated path
        media.addImage(new File(folder, "missing.jpg"));                  // no file
        media.addImage(image(folder, "notes.txt", 2_000_000_000_000L));   // not an image

        SelectFileActivity activity = Robolectric.buildActivity(SelectFileActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.image_list);
        // Waiting for at least 60 rather than exactly 60 lets the next assertion catch any extra
        // cell.
        waitUntil(() -> grid.getAdapter().getItemCount() >= 60);
        // Exactly 60 cells: the repeated path, the missing file and the text row add none.
        assertEquals(60, grid.getAdapter().getItemCount());
        // no thumbnail in the media store: one is made and saved, named by the media id
        ThumbnailProvider provider = new ThumbnailProvider(activity);
        // Id 1 is photo0, the first row inserted into the empty table.
        assertTrue(provider.getThumbnailPath(1).endsWith("/DCIM/Face/thumbnail/1"));
        provider.release();
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar_container).getVisibility());
        List<String> batches = new ArrayList<>();
        // The activity logs each batch it inserts under its class name. The 60 rows arrive as 50
        // then 10.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SelectFileActivity")) {
            if (item.msg.startsWith("notifyItemRangeInserted")) batches.add(item.msg);
        }
        assertEquals(List.of("notifyItemRangeInserted: start=0, count=50",
                "notifyItemRangeInserted: start=50, count=10"), batches);

        // Exact 400x800 specs give the grid a fixed size, so cell sizes can be checked.
        grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 400, 800);
        View first = grid.getLayoutManager().findViewByPosition(0);
        assertEquals(100, first.getWidth());
        // each cell lays its thumbnail over its own box
        View second = ((android.view.ViewGroup) grid.getLayoutManager().findViewByPosition(1)).getChildAt(0);
        assertEquals(List.of(0, 0, 100, 100), List.of(second.getLeft(), second.getTop(), second.getRight(), second.getBottom()));
        // Position 0 is the newest file, photo59. Its path goes to MainActivity under the
        // empty-string extra key.
        first.performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(images.get(59).getPath(), main.getStringExtra(""));

        // The back handler accepts a null view.
        activity.clickBack(null);
        assertTrue(activity.isFinishing());
    }

    /** Threads that run the thumbnail providers' code. */
    private static long thumbnailThreads() {
        // Matches every thread with a frame whose class name starts with ThumbnailProvider's,
        // which includes its nested and anonymous classes.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(ThumbnailProvider.class.getName()))).count();
    }

    @Test
    public void leavingWhileTheAlbumLoadsClosesItsCursorAndEndsItsThreads() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos");
        folder.mkdirs();
        for (int i = 0; i < 60; i++) media.addImage(image(folder, "photo" + i + ".jpg", 1_000_000_000_000L + i * 1000L));
        // the loader waits at its first thumbnail until the screen is gone
        synchronized (ReflectionHelpers.getStaticField(ThumbnailProvider.class, "cacheLock")) {
            Robolectric.buildActivity(SelectFileActivity.class).setup().pause().stop().destroy();
        }
        waitUntil(() -> media.cursors.stream().allMatch(Cursor::isClosed) && thumbnailThreads() == 0);
        // Without at least one query, allMatch over an empty list would pass vacuously.
        assertFalse(media.cursors.isEmpty());
        assertTrue(media.cursors.stream().allMatch(Cursor::isClosed));
        assertEquals(0, thumbnailThreads());
    }

    @Test
    public void withoutAThumbnailFolderTheGridListsTheImagesAndACellShowsNoEarlierThumbnail() throws Exception {
        // thumbnailDir is replaced by a plain file so the folder cannot be created. Its contents
        // are deleted first because File.delete fails on a non-empty directory.
        File thumbnails = ReflectionHelpers.getStaticField(ThumbnailProvider.class, "thumbnailDir");
        File[] made = thumbnails.listFiles();
        for (File file : made == null ? new File[0] : made) file.delete();
        thumbnails.delete();
        thumbnails.getParentFile().mkdirs();
        // True only if a new regular file now holds that path.
        assertTrue(thumbnails.createNewFile());
        try {
            File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos");
            folder.mkdirs();
            File photo = image(folder, "photo.jpg", 1_000_000_000_000L);
            media.addImage(photo);
            SelectFileActivity activity = Robolectric.buildActivity(SelectFileActivity.class).setup().get();
            RecyclerView grid = activity.findViewById(R.id.image_list);
            waitUntil(() -> grid.getAdapter().getItemCount() > 0);
            assertEquals(1, grid.getAdapter().getItemCount());

            // A separate adapter over two items: the first with the photo's path as its first
            // argument, the second with null there.
            AlbumAdapter adapter = new AlbumAdapter(activity, List.of(new AlbumFileItem(photo.getPath(), 1, photo.getPath(), "a"),
                    new AlbumFileItem(null, 2, photo.getPath(), "b")));
            AlbumAdapter.AlbumViewHolder cell = adapter.onCreateViewHolder(grid, 0);
            adapter.onBindViewHolder(cell, 0);
            waitUntil(() -> cell.thumbnail.getDrawable() != null);
            assertNotNull(cell.thumbnail.getDrawable());
            adapter.onBindViewHolder(cell, 1);
            // Rebinding the same holder to the second item clears the first item's drawable, so a
            // reused cell shows no stale thumbnail.
            assertNull(cell.thumbnail.getDrawable());
        } finally {
            // Removes the plain file so later tests can create the folder again.
            thumbnails.delete();
        }
    }

    @Test
    public void emptyAlbumHidesTheSpinner() throws Exception {
        SelectFileActivity activity = Robolectric.buildActivity(SelectFileActivity.class).setup().get();
        View spinner = activity.findViewById(R.id.progress_bar_container);
        // With no rows added, loading ends and the spinner is hidden.
        waitUntil(() -> spinner.getVisibility() == View.GONE);
        assertEquals(View.GONE, spinner.getVisibility());
    }
}
