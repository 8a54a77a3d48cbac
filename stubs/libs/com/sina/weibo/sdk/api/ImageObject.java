// Stand-in for the Weibo SDK's ImageObject (com.sina.weibo.sdk.api): setImageObject(Bitmap) sets
// the image, kept as JPEG bytes.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageObject {
    public byte[] imageData;

    /** Sets the image to share. */
    public void setImageObject(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }
}
