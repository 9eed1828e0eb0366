package com.dev.ly.oldboothvideolib.video;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.dev.ly.oldboothvideolib.filter.TpsWarpFilter;
import com.zb.detector.ImageUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Renders the filter over the original photo with the progress rising from 0 to 1 and encodes
 * the frames as H.264 into an MP4 file. The frames are drawn into an offscreen surface, read back
 * and queued to the encoder as YUV420 semi-planar buffers.
 */
public class VideoEncoder {

    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final int FRAME_COUNT = 90;
    private static final long TIMEOUT_US = 10000;
    /** How many empty waits for an input buffer or the end of the stream before giving up. */
    private static final int MAX_TRIES = 200;

    private MediaCodec codec;
    private MediaMuxer muxer;
    private int track = -1;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    /**
     * Returns when the file at path is complete. The size is rounded down to even numbers, as
     * H.264 needs.
     */
    public void encode(Bitmap original, TpsWarpFilter filter, String path, int width, int height) {
        width &= ~1;
        height &= ~1;
        EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            track = -1;

            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            EGLConfig[] configs = new EGLConfig[1];
            EGL14.eglChooseConfig(display, new int[]{
                    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE}, 0, configs, 0, 1, new int[1], 0);
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);

            filter.ifNeedInit();
            filter.onOutputSizeChanged(width, height);
            int texture = OpenGlUtils.loadTexture(original, OpenGlUtils.NO_TEXTURE, false);
            FloatBuffer cube = buffer(GPUImageRenderer.CUBE);
            // flipped, so that the rows read back come top first
            FloatBuffer textureCoordinates = buffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));
            ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.BIG_ENDIAN);
            int[] pixels = new int[width * height];
            for (int i = 0; i < FRAME_COUNT; i++) {
                filter.setProgress((float) i / (FRAME_COUNT - 1));
                GLES20.glViewport(0, 0, width, height);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                filter.onDraw(texture, cube, textureCoordinates);
                rgba.clear();
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
                rgba.asIntBuffer().get(pixels);
                // RGBA bytes read as big-endian ints, turned by one byte, are the ARGB that
                // argbToYuv420 reads
                for (int k = 0; k < pixels.length; k++) pixels[k] = Integer.rotateRight(pixels[k], 8);
                byte[] yuv = ImageUtils.argbToYuv420(pixels, width, height);
                // it writes V before U; the encoder's semi-planar layout has U first
                for (int k = width * height; k < yuv.length; k += 2) {
                    byte v = yuv[k];
                    yuv[k] = yuv[k + 1];
                    yuv[k + 1] = v;
                }
                queue(yuv, i * 1000000L / FRAME_RATE, 0);
            }
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            filter.destroy();
            queue(new byte[0], FRAME_COUNT * 1000000L / FRAME_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
                EGL14.eglTerminate(display);
            }
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            if (muxer != null) {
                if (track >= 0) muxer.stop();
                muxer.release();
            }
            codec = null;
            muxer = null;
        }
    }

    /** Queues one frame, draining the encoder while it has no free input buffer. */
    private void queue(byte[] frame, long presentationTimeUs, int flags) {
        for (int tries = 0; tries < MAX_TRIES; tries++) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                codec.getInputBuffer(index).put(frame);
                codec.queueInputBuffer(index, 0, frame.length, presentationTimeUs, flags);
                drain(false);
                return;
            }
            drain(false);
        }
    }

    /**
     * Hands the encoded frames to the muxer. Without endOfStream it returns once the codec has
     * nothing ready; with it, at the end of the stream or after MAX_TRIES empty waits.
     */
    private void drain(boolean endOfStream) {
        int emptyTries = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++emptyTries >= MAX_TRIES) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                if (info.size > 0 && track >= 0) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(track, data, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    private static FloatBuffer buffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
