/*
 * Pairs a bitmap with the size and origin of the region drawn from it. The bitmap constructor
 * takes the whole bitmap's size, and release drops the bitmap for every holder of this object.
 */
package game.core;

import android.graphics.Bitmap;

/**
 * An image to draw: the whole bitmap, or the width x height region of it that starts at
 * srcX/srcY.
 */
public class Texture {

    public Bitmap bitmap;
    public int width;
    public int height;
    public int srcX;
    public int srcY;

    /**
     * Leaves bitmap null and every size and offset zero, for the caller to fill in.
     */
    public Texture() {
    }

    public Texture(Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    /**
     * Recycles the bitmap. A second call does nothing, since one texture may stand in several
     * fields of a sprite.
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
