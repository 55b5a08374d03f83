/*
 * Holds the placement and drawing attributes of one on-screen item. setup() turns an anchor point,
 * a size and alignment flags into a bounding box, resets the frame, shadow, overlay and tints, and
 * takes its blend mode from BitmapCanvas.
 */
package game.core;

import android.graphics.PorterDuffXfermode;

public class DrawState {

    public int x, y, left, top, right, bottom, width, height,
            index, flags, state, frame, initialX, initialY, ownsTextures, centerX, centerY;
    public boolean visible, flipped = false;
    public Texture parent, shadow, overlay;
    public Texture animation;
    public PorterDuffXfermode blendMode;
    public int tints[] = new int[4];

    int offsetX, anchorY, halfWidth, halfHeight;

    /**
     * left and top keep the anchor passed in, while x and y become the box's top-left corner; with
     * a parent, the size first grows by the parent's own width and height.
     */
    public void setup(int p_index, int p_x, int p_y,
            int p_width, int p_height, int p_flags, Texture p_parent) {
        int tx, ty;
        index = p_index;
        visible = true;
        parent = p_parent;
        if (parent != null) {
            p_width += parent.width;
            p_height += parent.height;
        }
        left = p_x;
        top = p_y;
        offsetX = 0;
        anchorY = 0;
        // Bits 0-1 choose horizontal alignment and bits 2-3 vertical: 1 centers, 2 aligns right or
        // bottom, and 0 or 3 keep the anchor as the left or top edge.
        tx = p_flags & 3;
        if (tx == 1) {
            // center horizontally
            offsetX = p_width / 2;
            // Example: p_x 100, width 40, centered gives offsetX 20, x 80, right 120, centerX 100,
            // and left back at 100.
            p_x -= offsetX;
            left = p_x + offsetX;
        } else {
            if (tx == 2) {
                // align right
                offsetX = p_width;
                p_x -= offsetX;
            }
        }
        ty = (p_flags >> 2) & 3;
        if (ty == 1) {
            // center vertically
            anchorY = p_height / 2;
            p_y -= anchorY;
        } else {
            if (ty == 2) {
                // align bottom
                anchorY = p_height;
                p_y -= anchorY;
            }
        }
        halfWidth = p_width / 2;
        halfHeight = p_height / 2;
        flags = p_flags;
        x = p_x;
        y = p_y;
        width = p_width;
        height = p_height;
        right = p_x + width;
        bottom = p_y + height;
        centerX = p_x + halfWidth;
        centerY = p_y + halfHeight;
        state = 1;
        animation = p_parent;
        initialX = p_x;
        initialY = p_y;
        shadow = null;
        overlay = null;
        frame = 0;
        blendMode = BitmapCanvas.screenMode;
        tints[3] = 0;
        tints[2] = 0;
        tints[1] = 0;
        tints[0] = 0;

    }
}
