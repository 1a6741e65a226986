package com.sr.resounding.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

public class TextureUtil
{
    private static final String TAG = "TextureHelper";
    
    /**
     * Needs a current GL context on the calling thread. It returns the texture name, or 0 on
     * failure. A negative wrap argument keeps the default wrap mode.
     */
    public static int loadTexture(final Context context, final int resourceId, int filterWrapS, int filterWrapT)
    {
        final int[] textureObjectIds = new int[1];
        GLES20.glGenTextures(1, textureObjectIds, 0);

        // GL never hands out 0 as a texture name, so 0 here means generation failed.
        if (textureObjectIds[0] == 0)
        {
            Log.v(TAG, "Could not create a new OpenGL texture object");
            return 0;
        }
        
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false; // No pre-scaling - let the driver handle any scaling required.

        // Read in the resource and store it in a bitmap.
        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        
        if (bitmap == null)
        {
            Log.v(TAG, "Could not load resource: " + resourceId);
            // Frees the generated name so that a failed decode leaves no texture object behind.
            GLES20.glDeleteTextures(1, textureObjectIds, 0);
            return 0;
        }

        // Bind to the handle.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureObjectIds[0]);
        // This minification filter samples mipmaps. The glGenerateMipmap call below is required,
        // or the texture is incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // A negative wrap value leaves the default wrap mode in place.
        if (filterWrapS >= 0)
        {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, filterWrapS);
        }
        if (filterWrapT >= 0)
        {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, filterWrapT);
        }

        // Load the bitmap into the bound texture.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        
        // Recycle the bitmap, since its data has been loaded into OpenGL.
        bitmap.recycle();

        // Generate Mip-Map.
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        
        // Unbind from the texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        return textureObjectIds[0];
    }
    
    public static void setActiveTextureUnit(int textureUnit)
    {
        // Takes a GL_TEXTURE0 + n constant, not the plain index n.
        GLES20.glActiveTexture(textureUnit);
    }
}
