/*
 * Turns the detector's JSON reply, an object whose "face" array holds one entry per face, into
 * FaceInfo objects or bare rectangles. Both methods return an empty array rather than null or
 * throwing.
 */
package com.zb.detector.iflytek;

import android.graphics.Rect;
import android.text.TextUtils;

import com.zb.detector.FaceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceJsonParser {

    public static FaceInfo[] parseFaces(String json) {
        FaceInfo[] faces;
        // A null or empty reply means no faces.
        if (TextUtils.isEmpty(json)) {
            faces = new FaceInfo[0];
        } else {
            try {
                JSONObject obj = new JSONObject(json);
                JSONArray dataJsonArray = obj.getJSONArray("face");
                faces = new FaceInfo[dataJsonArray.length()];
                for (int i = 0; i < dataJsonArray.length(); i++) {
                    JSONObject object = (JSONObject) dataJsonArray.get(i);
                    faces[i] = new FaceInfo(object);
                }
            } catch (Exception e) {
                // Any failure, such as malformed JSON, a missing "face" array, a non-object
                // element or a missing field, discards faces already parsed and yields an empty
                // array.
                e.printStackTrace();
                faces = new FaceInfo[0];
            }
        }
        return faces;
    }
    
    /**
     * Reads only each face's "position" object, so landmarks are neither required nor checked
     * here.
     */
    public static Rect[] parseRects(String json) {
        Rect[] rects;
        if (TextUtils.isEmpty(json)) {
            rects = new Rect[0];
        } else {
            try {
                JSONObject obj = new JSONObject(json);
                JSONArray dataJsonArray = obj.getJSONArray("face");
                rects = new Rect[dataJsonArray.length()];
                for (int i = 0; i < rects.length; i++) {
                    JSONObject faceJson = (JSONObject) dataJsonArray.get(i);
                    JSONObject positionJson = faceJson.getJSONObject("position");
                    //get face's position
                    rects[i] = new Rect(positionJson.getInt("left"), 
                            positionJson.getInt("top"), 
                            positionJson.getInt("right"), 
                            positionJson.getInt("bottom"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                rects = new Rect[0];
            }
        }
        return rects;
    }
}
