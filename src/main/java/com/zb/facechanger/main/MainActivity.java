/*
 * Lets the user place face markers on a chosen photo, turns the photo into a video through
 * ImageProcessor, plays that video, and copies it into the shared gallery. onCreate reads the
 * photo's size to pick an aspect ratio. Once the container is laid out, a MainSurfaceView of that
 * ratio is added, and a worker thread decodes the photo, hands it to the view and runs
 * FaceDetector2 on it. The center button has two roles, chosen by processingStarted: first it
 * sends the bitmap and the view's four marker positions to the processor, and after
 * processListener reports the video it saves it. The processor and detector are released in
 * onDestroy.
 */
package com.zb.facechanger.main;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dev.ly.oldboothvideolib.ImageProcessor;
import com.dev.ly.oldboothvideolib.ImageProcessorEntry;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zb.detector.FaceDetector2;
import com.zb.detector.FaceInfo;
import com.zb.facechanger.R;
import com.zb.facechanger.base.BaseActivity;
import com.zb.facechanger.util.BitmapLoader;
import com.zb.facechanger.util.FileUtils;
import com.zb.facechanger.util.GeometryUtils;
import com.zb.facechanger.widget.HorizontalProgressBar;

import java.io.File;

public class MainActivity extends BaseActivity {

    /**
     * Width:height pairs. The same list picks the on-screen ratio in setupSurfaceView and is
     * passed to cropToSize when the photo is decoded, so the shown view and the decoded bitmap are
     * shaped from one set.
     */
    private static final Point[] ASPECT_RATIOS = {
            new Point(1, 1),
            new Point(4, 3),
            new Point(3, 4),
            new Point(16, 9),
            new Point(9, 16),
            new Point(4, 5),
            new Point(5, 4),
    };

    /**
     * Created on the first detection and reused after that; released in onDestroy.
     */
    private FaceDetector2 faceDetector;
    /**
     * Set before the detection thread starts and cleared at its end, so a detectFaces call made
     * while one is running is ignored.
     */
    private boolean detecting = false;
    private ImageView centerButton;
    private ImageView playButton;
    private MainSurfaceView surfaceView;
    /**
     * Chooses the center button's role: false starts processing, true saves the finished video.
     */
    private boolean processingStarted = false;
    private ImageProcessor imageProcessor;
    private HorizontalProgressBar progressBar;
    /**
     * Gallery destination for saveVideo. Each processed video replaces it with a timestamped name.
     */
    private String outputPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/FaceChanger" +
            "/0.mp4";
    /**
     * Set by the first save, so later clicks only show the toast and do not copy or register the
     * file again.
     */
    private boolean videoSaved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTranslucentStatus();
        setContentView(R.layout.activity_main);

        loadInterstitialAd(false);

        // The progress bar stays hidden until a click starts processing.
        findViewById(R.id.progress_bar_container).setVisibility(View.GONE);
        centerButton = findViewById(R.id.center_button);
        progressBar = findViewById(R.id.progress_bar);
        setupSurfaceView();

        playButton = findViewById(R.id.play_button);

        AdView mAdView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //Initialize image processor
        imageProcessor = ImageProcessorEntry.instance;
        // Setup and the listener are in place before any click can reach processImage.
        imageProcessor.setup(this);
        imageProcessor.setProcessListener(processListener);
    }

    /**
     * Runs detection off the main thread and passes only the first face to the view. When no face
     * is found it passes null, and the view then falls back to its default marker layout.
     */
    private void detectFaces(Bitmap bitmap) {
        if (!detecting) {
            detecting = true;
            if (faceDetector == null) {
                faceDetector = FaceDetector2.create(this);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final FaceInfo[] faces = faceDetector.detect(bitmap);
                    // Called on the worker thread, before the UI runnable is posted, so the marker
                    // frame is requested before the button that starts processing is shown.
                    surfaceView.setFaceLandmarks(faces == null || faces.length == 0 ? null : faces[0]);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            centerButton.setVisibility(View.VISIBLE);
                            if (faces == null || faces.length == 0) {
                                Toast.makeText(MainActivity.this, R.string.no_face_detected, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // Cleared after the UI work is posted, not after that work runs.
                    detecting = false;
                }
            }).start();
        }
    }

    /**
     * Works out the view's ratio now, but builds the view only when the container has a size,
     * since a container's width and height are zero before layout.
     */
    private void setupSurfaceView() {
        String imagePath = getIntent().getStringExtra("");
        if (imagePath == null) {
            Log.e("MainActivity", "onCreate: can not load bitmap");
        } else {
            // Reads only the dimensions, without decoding pixels, to choose the ratio. They are
            // swapped for a 90 or 270 EXIF rotation, as BitmapLoader turns the decoded bitmap.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            boolean turned = BitmapLoader.readExifRotation(imagePath) % 180 != 0;
            // Example: a 4000x3000 photo with a 90-degree EXIF rotation is passed in as 3000x4000.
            final Point finalSize = GeometryUtils.bestFitSize(turned ? options.outHeight : options.outWidth,
                    turned ? options.outWidth : options.outHeight, ASPECT_RATIOS);
            // For example, a 4:3 result gives a ratio of about 1.333.
            final float finalAspectRatio = (float) finalSize.x / finalSize.y;
            final LinearLayout container = findViewById(R.id.surface_view_container);
            // This listener is never removed and fires on every layout pass. The surfaceView null
            // check keeps the setup to the first pass.
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (surfaceView == null) {
                        surfaceView = new MainSurfaceView(MainActivity.this);
                        // The progress bar reads the player's played fraction through this
                        // provider.
                        progressBar.setProgressProvider(new HorizontalProgressBar.ProgressProvider() {
                            @Override
                            public float getProgress() {
                                return surfaceView.getPlayerProgress();
                            }
                        });
                        int maxWidth = container.getWidth();
                        int maxHeight = container.getHeight();
                        int targetWidth;
                        int targetHeight;
                        // Fits the ratio inside the container. With a 1080x1500 container and 4:3,
                        // 1.333 x 1500 = 2000 is more than 1080, so the view is 1080x810. With
                        // 9:16, 0.5625 x 1500 = 843.75 fits, so the view is 843x1500.
                        if (maxWidth >= finalAspectRatio * maxHeight) {
                            targetWidth = (int) (finalAspectRatio * maxHeight);
                            targetHeight = maxHeight;
                        } else {
                            targetWidth = maxWidth;
                            targetHeight = (int) (maxWidth / finalAspectRatio);
                        }
                        container.addView(surfaceView, targetWidth, targetHeight);
                        // Loading starts only after the view exists, because loadSourceImage
                        // writes into surfaceView.
                        loadSourceImage();
                    }
                }
            });
        }
    }

    /**
     * Decodes the photo on a worker thread. setBitmap runs before detectFaces because the landmark
     * frame scales by the source bitmap's width.
     */
    private void loadSourceImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String imagePath = getIntent().getStringExtra("");
                if (imagePath == null) {
                    Log.e("MainActivity", "onCreate: can not load bitmap");
                } else {
                    Bitmap bitmap = GeometryUtils.cropToSize(
                            BitmapLoader.decodeSampled(imagePath, 1280, null),
                            ASPECT_RATIOS);
                    surfaceView.setBitmap(bitmap);
                    detectFaces(bitmap);
                }
            }
        }).start();
    }

    /**
     * In the start branch the button is hidden; onVideoProcessed shows it again with a download
     * icon.
     */
    public void onCenterButtonClick(View view) {
        if (processingStarted) {
            //Process completed, now need to save the video to camera roll
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // When the permission is granted, onRequestPermissionsResult calls saveVideo.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1254);
            } else {
                saveVideo();
            }
        } else {
            centerButton.setVisibility(View.GONE);
            processingStarted = true;
            imageProcessor.setAges(80);
            // getOutputFile returns null when the external files folder is unavailable or its
            // Video subfolder can't be made.
            imageProcessor.setOutPutFile(getOutputFile());
            // The view converts its marker positions from surface pixels to source-bitmap pixels
            // before they are handed over.
            imageProcessor.processImage(surfaceView.getBitmap(), surfaceView.getFinalLeftEyePosition(),
                    surfaceView.getFinalRightEyePosition(),
                    surfaceView.getFinalMouthPosition(),
                    surfaceView.getFinalJawPosition());
            findViewById(R.id.progress_bar_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the processed file from the app folder to outputPath, then registers it with
     * MediaStore so gallery apps can list it.
     */
    private void saveVideo() {
        if(videoSaved) {
            Toast.makeText(MainActivity.this, R.string.video_saved, Toast.LENGTH_SHORT).show();
        }
        else {
            videoSaved = true;
            File finalFile = new File(outputPath);
            FileUtils.copyFile(getOutputFile(), finalFile);
            Toast.makeText(MainActivity.this, R.string.video_saved, Toast.LENGTH_SHORT).show();
            // Three columns are filled below: title, MIME type and file path.
            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Video.Media.TITLE, "FaceChanger");
            values.put(
                    MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, finalFile.getPath());
            getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            showInterstitialAd();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any denial returns without saving, and so does an empty grantResults array, from an
        // interrupted request.
        if (grantResults.length == 0) return;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        saveVideo();
    }

    /**
     * Receives the finished file. The UI work is posted to the main thread, since views are
     * changed.
     */
    private ImageProcessor.ProcessListener processListener = new ImageProcessor.ProcessListener() {

        @Override
        public void onVideoProcessed(final String file) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A fresh timestamped name for each processed video, so each save gets its own
                    // gallery file.
                    outputPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/FaceChanger" +
                            "/" + System.currentTimeMillis() + ".mp4";
                    findViewById(R.id.progress_bar_container).setVisibility(View.GONE);
                    // Switches the view from marker editing to video playback. The play button
                    // shows while the video is paused or finished and hides while it plays.
                    surfaceView.playVideo(file, new MainSurfaceView.PlaybackListener() {

                        @Override
                        public void onPlay() {
                            playButton.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onPause() {
                            playButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onCompletion() {
                            playButton.setVisibility(View.VISIBLE);
                            showInterstitialAd();
                        }
                    });
                    centerButton.setVisibility(View.VISIBLE);
                    centerButton.setImageResource(R.drawable.download);
                }
            });
        }
    };


    /**
     * A fixed app-private path that every run overwrites. Returns null if the external files dir
     * is unavailable or its Video folder can't be created.
     */
    private File getOutputFile() {
        File tempFile = null;
        File outputDir = getExternalFilesDir(null);
        if (outputDir != null) {
            File goalFile = new File(outputDir.getPath() + "/Video/current.mp4");
            if (goalFile.getParentFile().exists() || goalFile.getParentFile().mkdirs()) {
                tempFile = goalFile;
            }
        }
        return tempFile;
    }

    @Override
    protected void onDestroy() {
        // The processor and the detector are released before the activity's own teardown.
        imageProcessor.release();
        if (faceDetector != null) faceDetector.release();
        super.onDestroy();
    }
}
