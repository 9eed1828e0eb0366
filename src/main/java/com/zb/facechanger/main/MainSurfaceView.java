/*
 * Draws the photo with four draggable markers (left eye, right eye, mouth and jaw) and, after
 * processing, plays the resulting video on the same surface. Drawing goes through Frame objects:
 * BackgroundDrawer is handed to setup, and setFaceLandmarks and the touch handling add frames
 * whose draw and computeDirtyRect read and move the shared marker rects and angles. The rects are
 * in surface pixels, and the getFinal…Position methods scale them to source-bitmap pixels.
 * setBitmap must come before setFaceLandmarks. Once playVideo runs, touches stop moving markers
 * and go to a click listener that toggles the player.
 */
package com.zb.facechanger.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.zb.detector.FaceInfo;
import com.zb.facechanger.R;
import com.zb.facechanger.util.GeometryUtils;
import com.zb.facechanger.widget.SimpleSurfaceView;

import java.io.IOException;

public class MainSurfaceView extends SimpleSurfaceView {

    private BackgroundDrawer backgroundDrawer = new BackgroundDrawer();
    /**
     * Redraws whenever the surface is created or recreated. It is removed when playback takes over
     * the surface.
     */
    private SurfaceHolder.Callback redrawCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            enqueueFromPool();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        }
    };
    /**
     * Created with the view, given its source in playVideo, and released when the view leaves the
     * window.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Set by the first playVideo call. From then on, touches skip marker editing and later
     * playVideo calls do nothing.
     */
    private boolean playbackStarted = false;
    /**
     * Stays false if prepare failed, and turns false when the player is released, so clicks and
     * togglePlayback then do nothing.
     */
    private boolean prepared = false;
    /**
     * drawOverlays draws this image for both eyes.
     */
    private Bitmap leftEyeBitmap;
    private Bitmap mouthBitmap;
    private Bitmap jawBitmap;

    public interface PlaybackListener {
        void onPlay();

        void onPause();

        void onCompletion();
    }

    public MainSurfaceView(Context context) {
        super(context);
        initResources(context);
    }

    public MainSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    /**
     * handleRect becomes an 80dp square and handleOffset 40dp. At density 2 that is a 160-pixel
     * magnifier whose bottom edge sits 80 pixels above the finger.
     */
    private void initResources(Context context) {
        getHolder().addCallback(redrawCallback);
        leftEyeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.landmark_eye);
        mouthBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.landmark_mouth);
        jawBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.landmark_jaw);
        final float density = context.getResources().getDisplayMetrics().density;
        handleRect.set(0, 0, (int) (density * 80), (int) (density * 80));
        handleOffset = (int) (density * 40);
        setup(backgroundDrawer);
    }

    /**
     * Shared by the marker drawing and the magnifier. The magnifier turns bitmap filtering off on
     * it.
     */
    private Paint paint = new Paint();
    /**
     * Marker boxes in surface pixels. Touch frames move them, and drawOverlays and the
     * getFinal…Position getters read them.
     */
    private Rect leftEyeRect = new Rect();
    private Rect rightEyeRect = new Rect();
    private Rect mouthRect = new Rect();
    private Rect jawRect = new Rect();
    /**
     * Rotations in degrees, as Canvas.rotate takes them, applied about each box's center.
     */
    private float leftEyeAngle = 0;
    private float rightEyeAngle = 0;
    private float mouthAngle = 0;
    private float jawAngle = 0;

    private Bitmap sourceBitmap;

    /**
     * Must be set before setFaceLandmarks' frame draws, because that frame divides by this
     * bitmap's width.
     */
    public void setBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
        enqueueFromPool();
    }

    /**
     * The marker boxes are computed inside the frame's draw, where the surface size is known.
     */
    public void setFaceLandmarks(final FaceInfo faceInfo) {
        addFrame(new Frame() {
            @Override
            public void draw(Canvas canvas, int surfaceWidth, int surfaceHeight) {
                // Default layout when there is no face. The radius is a tenth of the width. On an
                // 800x600 surface the radius is 80, the left eye is centered at (200,150), the
                // right eye at (600,150), the mouth at (400,300) and the jaw at (400,450), each in
                // a 160-pixel square.
                if (faceInfo == null) {
                    int radius = surfaceWidth / 10;
                    int centerX = surfaceWidth / 4;
                    int centerY = surfaceHeight / 4;
                    leftEyeRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                    leftEyeAngle = 0;
                    centerX = surfaceWidth / 4 * 3;
                    centerY = surfaceHeight / 4;
                    rightEyeRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                    rightEyeAngle = 0;
                    centerX = surfaceWidth / 2;
                    centerY = surfaceHeight / 2;
                    mouthRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                    mouthAngle = 0;
                    centerX = surfaceWidth / 2;
                    centerY = surfaceHeight / 4 * 3;
                    jawRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                    jawAngle = 0;
                } else {
                    // Surface-to-bitmap width ratio, handed to faceInfo.scale before any landmark
                    // is read. A 1000-pixel bitmap on a 400-pixel surface gives 0.4.
                    float scale = (float) surfaceWidth / sourceBitmap.getWidth();
                    faceInfo.scale(scale);
                    Point centerPoint, leftCorner, rightCorner;
                    int radius;
                    centerPoint = faceInfo.getLandmark("left_eye_center");
                    leftCorner = faceInfo.getLandmark("left_eye_left_corner");
                    rightCorner = faceInfo.getLandmark("left_eye_right_corner");
                    // The eye box spans the two corners horizontally, is as tall as that span, and
                    // is centered on the eye center's y. Corners at x 100 and 140 with a center at
                    // y 200 give the box 100,180,140,220.
                    radius = Math.abs(rightCorner.x - leftCorner.x) / 2;
                    leftEyeRect.set(leftCorner.x, centerPoint.y - radius, rightCorner.x, centerPoint.y + radius);
                    leftEyeAngle = GeometryUtils.angleBetween(leftCorner, rightCorner);
                    centerPoint = faceInfo.getLandmark("right_eye_center");
                    leftCorner = faceInfo.getLandmark("right_eye_left_corner");
                    rightCorner = faceInfo.getLandmark("right_eye_right_corner");
                    radius = Math.abs(rightCorner.x - leftCorner.x) / 2;
                    rightEyeRect.set(leftCorner.x, centerPoint.y - radius, rightCorner.x, centerPoint.y + radius);
                    rightEyeAngle = GeometryUtils.angleBetween(leftCorner, rightCorner);
                    Point mouthMiddle = faceInfo.getLandmark("mouth_middle");
                    Point mouthLeft = faceInfo.getLandmark("mouth_left_corner");
                    Point mouthRight = faceInfo.getLandmark("mouth_right_corner");
                    Point mouthTop = faceInfo.getLandmark("mouth_upper_lip_top");
                    Point mouthBottom = faceInfo.getLandmark("mouth_lower_lip_bottom");
                    // Set before the jaw step, because that step passes these same Point objects
                    // to GeometryUtils.add.
                    mouthRect.set(mouthLeft.x, mouthTop.y, mouthRight.x, mouthBottom.y);
                    mouthAngle = GeometryUtils.angleBetween(mouthLeft, mouthRight);
                    // jawRect is built from the mouth points after GeometryUtils.add has applied
                    // this offset to them. The offset is what GeometryUtils.subtract gives for
                    // mouth_middle and nose_top, scaled by 1.1.
                    Point jawOffset = GeometryUtils.subtract(mouthMiddle, faceInfo.getLandmark("nose_top"));
                    GeometryUtils.scale(jawOffset, 1.1f);
                    GeometryUtils.add(mouthLeft, jawOffset);
                    GeometryUtils.add(mouthTop, jawOffset);
                    GeometryUtils.add(mouthRight, jawOffset);
                    GeometryUtils.add(mouthBottom, jawOffset);
                    jawRect.set(mouthLeft.x, mouthTop.y, mouthRight.x, mouthBottom.y);
                    jawAngle = GeometryUtils.angleBetween(mouthLeft, mouthRight);
                }

                drawOverlays(canvas);
            }

            @Override
            public void recycle() {
            }

            @Override
            public boolean computeDirtyRect(Rect target, int surfaceWidth, int surfaceHeight) {
                // Covers the whole surface, since all four markers may have moved.
                target.set(0, 0, surfaceWidth, surfaceHeight);
                return false;
            }
        });
    }

    /**
     * Each marker is rotated about its own box center. save and restore keep one rotation from
     * carrying into the next draw.
     */
    private void drawOverlays(Canvas canvas) {
        Rect dirtySrcRect = new Rect();
        dirtySrcRect.set(0, 0, leftEyeBitmap.getWidth(), leftEyeBitmap.getHeight());
        canvas.save();
        canvas.rotate(leftEyeAngle, leftEyeRect.centerX(), leftEyeRect.centerY());
        canvas.drawBitmap(leftEyeBitmap, dirtySrcRect, leftEyeRect, paint);
        canvas.restore();
        canvas.save();
        canvas.rotate(rightEyeAngle, rightEyeRect.centerX(), rightEyeRect.centerY());
        canvas.drawBitmap(leftEyeBitmap, dirtySrcRect, rightEyeRect, paint);
        canvas.restore();
        dirtySrcRect.set(0, 0, mouthBitmap.getWidth(), mouthBitmap.getHeight());
        canvas.save();
        canvas.rotate(mouthAngle, mouthRect.centerX(), mouthRect.centerY());
        canvas.drawBitmap(mouthBitmap, dirtySrcRect, mouthRect, paint);
        canvas.restore();
        dirtySrcRect.set(0, 0, jawBitmap.getWidth(), jawBitmap.getHeight());
        canvas.save();
        canvas.rotate(jawAngle, jawRect.centerX(), jawRect.centerY());
        canvas.drawBitmap(jawBitmap, dirtySrcRect, jawRect, paint);
        canvas.restore();
    }

    private Rect sourceRect = new Rect();
    private Rect handleRect = new Rect();
    private int handleOffset;

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // During playback, touches go to the base handling, where the click listener set in
        // playVideo can act.
        if (playbackStarted) {
            return super.onTouchEvent(event);
        } else {
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only touch-down picks the part. Moves and the release keep acting on that same
                // part.
                selectPart(x, y);
            }
            // A touch that starts outside every marker is not consumed, so Android sends the rest
            // of that gesture elsewhere.
            if (selectedPart == -1) {
                return false;
            } else if (!hasFrames() || event.getAction() != MotionEvent.ACTION_MOVE) {
                // Taken now: a later touch-down may select another part before this frame renders.
                final int part = selectedPart;
                // Two frames follow: this one moves the selected box, and the next one places the
                // magnifier handle.
                addFrame(new Frame() {

                    @Override
                    public void draw(Canvas canvas, int surfaceWidth,
                                     int surfaceHeight) {
                        //Draw nothing
                    }

                    @Override
                    public void recycle() {
                    }

                    @Override
                    public boolean computeDirtyRect(Rect target, int surfaceWidth, int surfaceHeight) {
                        //Set landmark to (x,y)
                        if (part == 0) {
                            target.set(leftEyeRect);
                            // Centers the box on the finger. target ends up covering both the old
                            // box and the new one.
                            leftEyeRect.offsetTo(x - leftEyeRect.width() / 2, y - leftEyeRect.height() / 2);
                            GeometryUtils.union(target, leftEyeRect);
                        } else if (part == 1) {
                            target.set(rightEyeRect);
                            rightEyeRect.offsetTo(x - rightEyeRect.width() / 2, y - rightEyeRect.height() / 2);
                            GeometryUtils.union(target, rightEyeRect);
                        } else if (part == 2) {
                            target.set(mouthRect);
                            mouthRect.offsetTo(x - mouthRect.width() / 2, y - mouthRect.height() / 2);
                            GeometryUtils.union(target, mouthRect);
                        } else if (part == 3) {
                            target.set(jawRect);
                            jawRect.offsetTo(x - jawRect.width() / 2, y - jawRect.height() / 2);
                            GeometryUtils.union(target, jawRect);
                        }
                        return false;
                    }
                });
                // A move adds a magnifier frame, while down, up and other actions add an empty
                // one.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    addFrame(new Frame() {

                        @Override
                        public boolean computeDirtyRect(Rect target, int surfaceWidth, int surfaceHeight) {
                            target.set(handleRect);
                            // The handle is centered on x, with its bottom edge handleOffset above
                            // y.
                            handleRect.offsetTo(x - handleRect.width() / 2, y - handleOffset - handleRect.height());
                            GeometryUtils.union(target, handleRect);
                            return false;
                        }

                        @Override
                        public void draw(Canvas canvas, int surfaceWidth,
                                         int surfaceHeight) {
                            // Crops a square around the touch point, in bitmap pixels, with a
                            // half-size of 7% of the bitmap width. For a 1000-pixel bitmap on a
                            // 500-pixel surface, the ratio is 2 and the half-size 70, so a touch
                            // at (100,50) crops 130,30,270,170 into the handle.
                            int sourceSrcRectSize = (int) (sourceBitmap.getWidth() * 0.07f);
                            float ratio = (float) sourceBitmap.getWidth() / surfaceWidth;
                            int centerX = (int) (ratio * x);
                            int centerY = (int) (ratio * y);
                            sourceRect.set(centerX - sourceSrcRectSize, centerY - sourceSrcRectSize, centerX +
                                    sourceSrcRectSize, centerY + sourceSrcRectSize);
                            // Filtering is off, so the enlarged pixels stay sharp-edged.
                            paint.setFilterBitmap(false);
                            canvas.drawBitmap(sourceBitmap, sourceRect, handleRect, paint);
                        }

                        @Override
                        public void recycle() {
                        }
                    });
                } else {
                    // Non-move events still place the handle rect but draw nothing into it. Every
                    // other computeDirtyRect in this class returns false; this one returns true.
                    addFrame(new Frame() {

                        @Override
                        public void draw(Canvas canvas, int surfaceWidth,
                                         int surfaceHeight) {

                        }

                        @Override
                        public void recycle() {
                        }

                        @Override
                        public boolean computeDirtyRect(Rect target, int surfaceWidth, int surfaceHeight) {
                            target.set(handleRect);
                            handleRect.offsetTo(x - handleRect.width() / 2, y - handleOffset - handleRect.height());
                            GeometryUtils.union(target, handleRect);
                            return true;
                        }
                    });
                }
                return true;
            }
        }
        // Reached only by a move while frames are still pending. The move is consumed without
        // adding a frame, so in-between positions are dropped.
        return true;
    }

    //0: leftEye 1: rightEye 2: mouth 3: jaw
    private int selectedPart = -1;

    /**
     * Boxes are tested in this order, so where they overlap the earlier part wins. A miss clears
     * the selection.
     */
    private void selectPart(int x, int y) {
        if (leftEyeRect.contains(x, y)) {
            selectedPart = 0;
        } else if (rightEyeRect.contains(x, y)) {
            selectedPart = 1;
        } else if (mouthRect.contains(x, y)) {
            selectedPart = 2;
        } else if (jawRect.contains(x, y)) {
            selectedPart = 3;
        } else {
            selectedPart = -1;
        }
    }

    /**
     * Only the first call does anything. The player setup is sent through postTask rather than run
     * on the caller's thread.
     */
    public void playVideo(final String path, final PlaybackListener listener) {
        if (!playbackStarted) {
            playbackStarted = true;
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Before prepare succeeds, the listener is not called and togglePlayback does
                    // nothing.
                    if (listener != null && prepared) {
                        // Playing before the toggle means the click pauses, so the listener gets
                        // onPause.
                        if (isPlaying()) {
                            listener.onPause();
                        } else {
                            listener.onPlay();
                        }
                    }
                    togglePlayback();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onCompletion();
                    }
                }
            });
            postTask(new Runnable() {
                @Override
                public void run() {
                    // Removed first, so a recreated surface no longer triggers redraws over the
                    // video.
                    getHolder().removeCallback(redrawCallback);
                    stopRendering();
                    getHolder().setFormat(PixelFormat.TRANSPARENT);
                    getHolder().setFormat(PixelFormat.OPAQUE);
                    // reset returns the player to idle, the state that setDataSource requires.
                    mediaPlayer.reset();
                    try {
                        mediaPlayer.setDataSource(path);
                        mediaPlayer.setDisplay(getHolder());
                        // prepare is synchronous and blocks this task until the file is ready.
                        // prepared turns true only after start returns.
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        prepared = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The screen is gone: the player lets go of its decoder and surface. Synchronized with
     * getPlayerProgress, which the progress bar's thread calls.
     */
    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        prepared = false;
        mediaPlayer.release();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Pauses if the video is playing, otherwise starts it.
     */
    private void togglePlayback() {
        if (prepared) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        }
    }

    /**
     * The bitmap width over the surface width is used for both axes. A 1000-pixel bitmap on a
     * 500-pixel surface gives 2, so a box centered at (120,80) maps to (240,160).
     */
    public PointF getFinalLeftEyePosition() {
        float scale = (float) sourceBitmap.getWidth() / getSurfaceWidth();
        return new PointF(scale * leftEyeRect.centerX(), scale * leftEyeRect.centerY());
    }

    public PointF getFinalRightEyePosition() {
        float scale = (float) sourceBitmap.getWidth() / getSurfaceWidth();
        return new PointF(scale * rightEyeRect.centerX(), scale * rightEyeRect.centerY());
    }

    public PointF getFinalMouthPosition() {
        float scale = (float) sourceBitmap.getWidth() / getSurfaceWidth();
        return new PointF(scale * mouthRect.centerX(), scale * mouthRect.centerY());
    }

    public PointF getFinalJawPosition() {
        float scale = (float) sourceBitmap.getWidth() / getSurfaceWidth();
        return new PointF(scale * jawRect.centerX(), scale * jawRect.centerY());
    }

    public Bitmap getBitmap() {
        return sourceBitmap;
    }

    /**
     * Returns the played fraction from 0 to 1, or 0 while unprepared or paused. 3000 ms into a
     * 12000 ms video gives 0.25.
     */
    public synchronized float getPlayerProgress() {
        if (!prepared || !mediaPlayer.isPlaying()) {
            return 0;
        } else {
            float duration = mediaPlayer.getDuration();
            float currentPosition = mediaPlayer.getCurrentPosition();
            return currentPosition / duration;
        }
    }

    /**
     * The frame given to setup. It stretches the whole bitmap over the surface and draws the
     * markers on top, and it draws nothing until setBitmap has been called.
     */
    private class BackgroundDrawer implements Frame {

        private Paint paint = new Paint();
        private Rect sourceRect = new Rect();
        private RectF destRect = new RectF();

        @Override
        public void draw(Canvas canvas, int surfaceWidth, int surfaceHeight) {
            if (sourceBitmap != null) {
                sourceRect.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                destRect.set(0, 0, surfaceWidth, surfaceHeight);
                paint.setFilterBitmap(false);
                canvas.drawBitmap(sourceBitmap, sourceRect, destRect, paint);
                paint.setFilterBitmap(true);
                drawOverlays(canvas);
            }
        }

        @Override
        public boolean computeDirtyRect(Rect target, int surfaceWidth, int surfaceHeight) {
            // Leaves target untouched.
            return false;
        }

        @Override
        public void recycle() {

        }
    }
}
