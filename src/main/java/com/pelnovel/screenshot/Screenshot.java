/*
 * Holds one captured screen and serializes it to the upload JSON: a name, the image as a PNG data
 * URI, and one tag per matched key with its screen rectangle.
 */
package com.pelnovel.screenshot;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Screenshot {

    private static final String TAG = "Screenshot";

    String screenName;

    Bitmap bitmap;

    /**
     * bounds.get(i) is the screen rect of keys.get(i).
     */
    List<String> keys;

    List<Rect> bounds;

    /**
     * True while included in an in-flight upload; reset after a failed one.
     */
    boolean uploaded;

    static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        byte[] bytes = outStream.toByteArray();
        // NO_WRAP keeps the base64 text on one line inside the data URI.
        return String.format("data:image/png;base64,%s", Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    /**
     * Returns null if anything fails. Tags use left and top as x and y, so Rect(40, 300, 240, 348)
     * gives x 40, y 300, width 200, height 48.
     */
    JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("name", screenName);
            json.put("image", encodeBitmap(bitmap));

            JSONArray tags = new JSONArray();

            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                Rect bound = bounds.get(i);

                JSONObject keyJson = new JSONObject();
                keyJson.put("key", key);
                keyJson.put("x", bound.left);
                keyJson.put("y", bound.top);
                keyJson.put("width", bound.width());
                keyJson.put("height", bound.height());
                tags.put(keyJson);
            }

            json.put("tags", tags);
        } catch (Exception e) {
            Log.e(TAG, "error converting screenshot data to json", e);
            json = null;
        }

        return json;
    }
}
