/*
 * Creates an OpenGL 2D texture from an image resource and binds it for drawing. Each constructor
 * stores the recycle flag and texture unit and calls loadTexture. loadTexture generates an id,
 * decodes the resource unscaled, sets filtering and optional wrap modes, uploads the image and
 * builds mipmaps. A failed decode deletes the texture and leaves the id at 0, which
 * activateTexture then logs instead of binding. copySubTextureToTexture binds through
 * activateTexture, so it needs the GL context current.
 */
package com.sr.resounding.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import static android.opengl.GLES20.*;

public class Texture {

    private final Context context;
    private Bitmap bitmap;
    private int textureId;
    private int textureUnit;

    private boolean recycle;

    public Texture(Context context, int resourceId, int wrapS, int wrapT) {
        this.context = context;

        recycle = true;

        loadTexture(context, resourceId, wrapS, wrapT);
        textureUnit = 0;
    }

    public Texture(Context context, int resourceId, int wrapS, int wrapT, int textureUnit) {
        this.context = context;

        recycle = true;

        loadTexture(context, resourceId, wrapS, wrapT);
        this.textureUnit = textureUnit;
    }

    public Texture(Context context, int resourceId, int wrapS, int wrapT, int textureUnit, boolean recycle) {
        this.context = context;
        // Must be set before loadTexture, which reads it to decide whether to free the bitmap
        // after upload.
        this.recycle = recycle;

        loadTexture(context, resourceId, wrapS, wrapT);
        this.textureUnit = textureUnit;
    }

    private void loadTexture(Context context, int resourceId, int wrapS, int wrapT) {
        final int[] textureObjectIds = new int[1];

        GLES20.glGenTextures(1, textureObjectIds, 0);

        if (textureObjectIds[0] == 0) {
            Log.v("TextureLoad", "Could not create a new OpenGL texture object");
        }

        this.textureId = textureObjectIds[0];

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Without density scaling, the texture keeps the image's stored pixel size.
        options.inScaled = false;

        bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);

        if (bitmap == null) {
            Log.v("TextureLoad", "Could not load resource: " + resourceId);

            GLES20.glDeleteTextures(1, textureObjectIds, 0);

            this.textureId = 0;
            return;
        }

        glBindTexture(GL_TEXTURE_2D, textureObjectIds[0]);

        // The minifying filter samples mipmaps, which is why glGenerateMipmap runs after the image
        // is uploaded.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

        // A negative wrap value skips the call and leaves GL's default repeat mode on that axis.
        if (wrapS >= 0) {
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, wrapS);
        }

        if (wrapT >= 0) {
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, wrapT);
        }

        GLUtils.texImage2D(GL_TEXTURE_2D, 0, GL_RGBA, bitmap, 0);

        // Once recycled, the bitmap's pixels can't be used, so getBitmap is only useful when
        // recycle was passed as false.
        if (recycle)
            bitmap.recycle();

        glGenerateMipmap(GL_TEXTURE_2D);

        glBindTexture(GL_TEXTURE_2D, 0);
    }

    /**
     * Takes a GL unit constant such as GL_TEXTURE0, not an index; activateTexture does not select
     * a unit, so call this first.
     */
    public static void setActiveTextureUnit(int textureUnit) {
        glActiveTexture(textureUnit);
    }

    public void activateTexture() {
        if (textureId != 0) {
            glBindTexture(GL_TEXTURE_2D, textureId);
        } else {
            Log.e("TEXTURE", "texture ID is 0!");
        }
    }

    public void copySubTextureToTexture(int mipMap, int destX, int destY, Bitmap bitmap) {
        activateTexture();
        GLUtils.texSubImage2D(GL_TEXTURE_2D, mipMap, destX, destY, bitmap);
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public int getTextureUnit() {
        return textureUnit;
    }

    public void setTextureUnit(int textureUnit) {
        this.textureUnit = textureUnit;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
