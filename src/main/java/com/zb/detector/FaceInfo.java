/*
 * Holds one detected face as a bounding rectangle plus named landmark points, read from a JSON
 * object and later moved between coordinate systems in place. scale and translate rewrite the same
 * Rect and Point objects, so a Point already returned by getLandmark changes with them.
 */
package com.zb.detector;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceInfo {
    
    private HashMap<String, Point> landmarks = new HashMap<String, Point>();
    private Rect position;
    
    private FaceInfo() {}
    
    /**
     * Requires a "position" object with integer left, top, right and bottom and a "landmark"
     * object of {x, y} entries; a missing key or wrong type throws JSONException.
     */
    public FaceInfo(JSONObject json) throws JSONException {
        JSONObject positionJson = json.getJSONObject("position");
        //get face's position
        position = new Rect(positionJson.getInt("left"), 
                positionJson.getInt("top"), 
                positionJson.getInt("right"), 
                positionJson.getInt("bottom"));
        
        //get landmarks
        JSONObject landmarkJson = json.getJSONObject("landmark");
        Iterator<String> it = landmarkJson.keys();
        String key;
        while (it.hasNext()) {
            key = it.next();
            JSONObject positionInfo = landmarkJson.getJSONObject(key);
            landmarks.put(key, new Point(positionInfo.getInt("x"), positionInfo.getInt("y")));
        }
    }
    
    /**
     * Returns null for a name the landmark JSON did not contain.
     */
    public Point getLandmark(String name) {
        return landmarks.get(name);
    }
    
    /**
     * Multiplies every coordinate and truncates toward zero, so a landmark at (101, 50) scaled by
     * 0.5 becomes (50, 25).
     */
    public void scale(float scale) {
        for (Map.Entry<String, Point> entry : landmarks.entrySet()) {
            Point point = entry.getValue();
            point.set((int) (point.x * scale), (int) (point.y * scale));
        }
        position.set((int) (position.left * scale), (int) (position.top * scale), 
                (int) (position.right * scale), (int) (position.bottom * scale));
    }
    
    public void translate(int deltaX, int deltaY) {
        for (Map.Entry<String, Point> entry : landmarks.entrySet()) {
            Point point = entry.getValue();
            point.set(point.x + deltaX, point.y + deltaY);
        }
        position.set(position.left + deltaX, position.top + deltaY, position.right + deltaX, position.bottom + deltaY);
    }
}
