package com.dev.ly.oldboothvideolib.filter;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.dev.ly.oldboothvideolib.ImageProcessorEntry;
import com.dev.ly.oldboothvideolib.WarpService;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Draws the original photo turning into the aged one: the aged image is a second texture, warped
 * by the thin-plate spline from the source points to the target points, and the change spreads
 * from the eyes' centre as the progress goes from 0 to 1.
 */
public class TpsWarpFilter extends GPUImageFilter {

    /** The shader's number of control points. */
    private static final int POINTS = 22;

    private Bitmap bitmap;
    private int agedTexture = OpenGlUtils.NO_TEXTURE;
    private float[] imageSize = {1, 1};
    private float[] controls = new float[POINTS * 2];
    private float[] weights = new float[POINTS * 2];
    /** The identity warp until setWarpPoints solves one. */
    private float[] affine = {0, 0, 1, 0, 0, 1};
    private float eyeCenterX = 0.5f;
    private float progress;

    private int agedLocation, controlsLocation, weightsLocation, affineLocation, eyeCenterLocation, progressLocation;

    public TpsWarpFilter() {
        super(NO_FILTER_VERTEX_SHADER, ImageProcessorEntry.loadShaderString("tps_warp.fsh"));
    }

    @Override
    public void onInit() {
        super.onInit();
        int program = getProgram();
        agedLocation = GLES20.glGetUniformLocation(program, "agedTexture");
        controlsLocation = GLES20.glGetUniformLocation(program, "controls");
        weightsLocation = GLES20.glGetUniformLocation(program, "weights");
        affineLocation = GLES20.glGetUniformLocation(program, "affine");
        eyeCenterLocation = GLES20.glGetUniformLocation(program, "eyeCenterX");
        progressLocation = GLES20.glGetUniformLocation(program, "progress");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{agedTexture}, 0);
        agedTexture = OpenGlUtils.NO_TEXTURE;
    }

    @Override
    protected void onDrawArraysPre() {
        if (agedTexture == OpenGlUtils.NO_TEXTURE && bitmap != null && !bitmap.isRecycled()) {
            agedTexture = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, agedTexture);
        GLES20.glUniform1i(agedLocation, 3);
        GLES20.glUniform2fv(controlsLocation, POINTS, controls, 0);
        GLES20.glUniform2fv(weightsLocation, POINTS, weights, 0);
        GLES20.glUniform2fv(affineLocation, 3, affine, 0);
        GLES20.glUniform1f(eyeCenterLocation, eyeCenterX);
        GLES20.glUniform1f(progressLocation, progress);
    }

    /** The aged image, drawn at progress 1; its texture is made at the first draw. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Width and height of the image in pixels, the space of the warp points. */
    public void setImageSize(float[] imageSize) {
        this.imageSize = imageSize;
    }

    /**
     * Solves the warp that carries the source points to the target points; a warp that can't be
     * solved leaves the image unwarped.
     */
    public void setWarpPoints(ArrayList<PointF> source, ArrayList<PointF> target) {
        float[] solution = new float[2 + 2 * (target.size() + 3)];
        solution[0] = imageSize[0];
        solution[1] = imageSize[1];
        controls = new float[POINTS * 2];
        weights = new float[POINTS * 2];
        affine = new float[]{0, 0, 1, 0, 0, 1};
        if (target.size() <= POINTS && WarpService.defaultService.tpsTransformSourceLandmarks(source, target, solution)) {
            for (int i = 0; i < target.size(); i++) {
                controls[i * 2] = target.get(i).x / imageSize[0];
                controls[i * 2 + 1] = target.get(i).y / imageSize[1];
            }
            System.arraycopy(solution, 2, weights, 0, target.size() * 2);
            System.arraycopy(solution, 2 + target.size() * 2, affine, 0, 6);
        }
    }

    /** Where the change starts across the face, as a fraction of the image width. */
    public void setEyeCenterX(float eyeCenterX) {
        this.eyeCenterX = eyeCenterX;
    }

    /** 0 shows the original photo, 1 the aged one. */
    public void setProgress(float progress) {
        this.progress = progress;
    }
}
