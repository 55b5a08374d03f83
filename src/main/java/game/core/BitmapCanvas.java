/*
 * Draws into an offscreen ARGB_8888 bitmap through an Android Canvas, with one shared Paint whose
 * alpha, color, style and text size persist between calls. Textures are drawn by copying a source
 * rectangle, optionally anchored, rotated or scaled, and text uses the same two-bit anchor fields.
 * Sprite sheets are parsed from raw resources into a Scene of rects, animations and markers, and
 * cached in a CommandBuffer under the label "ID_"+resId. A RenderState selects a sheet, a marker
 * sequence and the current animation: startSequence resets it, advanceFrame draws the current
 * animation's parts and steps the counters, and the drawSequenceFrame variants draw a chosen frame
 * without changing state.
 */
package game.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.Log;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BitmapCanvas extends Pools {

    public static final PorterDuffXfermode darkenMode = new PorterDuffXfermode(PorterDuff.Mode.DARKEN);
    public static final PorterDuffXfermode lightenMode = new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN);
    public static final PorterDuffXfermode multiplyMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
    public static final PorterDuffXfermode screenMode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
    public static final PorterDuffXfermode dstInMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    public static final PorterDuffXfermode dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    public static final PorterDuffXfermode xorMode = new PorterDuffXfermode(PorterDuff.Mode.XOR);
    /**
     * Parallel to modes and modeNames, so index k in all three names the same Porter-Duff mode, 16
     * entries each; for example, index 3 is SRC_OVER / "SrcOver" and index 14 is MULTIPLY /
     * "Multiply".
     */
    public static final Xfermode[] xfermodes = {
        new PorterDuffXfermode(PorterDuff.Mode.CLEAR),
        new PorterDuffXfermode(PorterDuff.Mode.SRC),
        new PorterDuffXfermode(PorterDuff.Mode.DST),
        new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER),
        new PorterDuffXfermode(PorterDuff.Mode.DST_OVER),
        new PorterDuffXfermode(PorterDuff.Mode.SRC_IN),
        new PorterDuffXfermode(PorterDuff.Mode.DST_IN),
        new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT),
        new PorterDuffXfermode(PorterDuff.Mode.DST_OUT),
        new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP),
        new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP),
        new PorterDuffXfermode(PorterDuff.Mode.XOR),
        new PorterDuffXfermode(PorterDuff.Mode.DARKEN),
        new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN),
        new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY),
        new PorterDuffXfermode(PorterDuff.Mode.SCREEN)
    };
    public static final PorterDuff.Mode[] modes = {
        PorterDuff.Mode.CLEAR, PorterDuff.Mode.SRC, PorterDuff.Mode.DST,
        PorterDuff.Mode.SRC_OVER, PorterDuff.Mode.DST_OVER,
        PorterDuff.Mode.SRC_IN, PorterDuff.Mode.DST_IN,
        PorterDuff.Mode.SRC_OUT, PorterDuff.Mode.DST_OUT,
        PorterDuff.Mode.SRC_ATOP, PorterDuff.Mode.DST_ATOP,
        PorterDuff.Mode.XOR, PorterDuff.Mode.DARKEN, PorterDuff.Mode.LIGHTEN,
        PorterDuff.Mode.MULTIPLY, PorterDuff.Mode.SCREEN
    };
    public static final String[] modeNames = {"Clear", "Src", "Dst", "SrcOver", "DstOver", "SrcIn", "DstIn", "SrcOut", "DstOut", "SrcATop", "DstATop", "Xor", "Darken", "Lighten", "Multiply", "Screen"};
    public Canvas canvas;
    public Paint paint;
    /**
     * originX/originY and width/height hold the area given to the constructor, and width and
     * height also size the buffer bitmap in renewBuffer.
     */
    public int originX;
    public int originY;
    public int width;
    public int height;
    /**
     * Line height in pixels (descent minus ascent) of the current font; drawText's vertical
     * anchoring reads it, so measureTextHeight must refresh it after any text size change.
     */
    public int textHeight;
    public Matrix matrix;
    public Bitmap buffer;
    public Context context;
    /**
     * Holds the same area as originX, originY, width and height, as a Rect with exclusive right
     * and bottom edges.
     */
    Rect clipRect;

    public BitmapCanvas() {
    }

    /**
     * A null displayCanvas leaves canvas unset, and renewBuffer then creates the bitmap without
     * binding it to any canvas.
     */
    public BitmapCanvas(Canvas displayCanvas, int x, int y, int w, int h) {
        if (displayCanvas != null) {
            canvas = displayCanvas;
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        clipRect = new Rect(x, y, x + w, y + h);
        this.originX = x;
        this.originY = y;
        this.width = w;
        this.height = h;
        Log.d(toString(), originY + " " + w + " " + h + " " + buffer);
        // Runs after width and height are stored, because renewBuffer sizes the bitmap from them;
        // a zero or negative size makes Bitmap.createBitmap throw.
        renewBuffer();
        matrix = new Matrix();
        // Needs the Paint created above; textHeight stays 0 until this runs.
        measureTextHeight();
    }

    /**
     * frameIndex is an offset from the sequence's first animation. With marker.first = 10 and
     * frameIndex 2, animations[12] is used.
     */
    public static Rect2 getPartSource(RenderState state, int sequence, int frameIndex, int partIndex) {
        Scene sheet = state.scene;
        Marker marker = sheet.markers[sequence];
        Animation animation = sheet.animations[marker.first + frameIndex];
        // partIndex picks the keyframe slot, and that keyframe's rectIndex picks the returned
        // Rect2 from sheet.rects.
        return sheet.rects[animation.frames[partIndex].rectIndex];
    }

    public static void startSequence(RenderState state, int sequence, int loops) {
        // This must come before sequence is overwritten, or the previous sequence is lost.
        state.previousSequence = state.sequence;
        state.sequence = sequence;
        state.loopsLeft = loops;
        // Playback starts at the marker's first animation index, not at 0, and tick 0 gives that
        // frame its full delay before advanceFrame moves on.
        state.animationIndex = state.scene.markers[sequence].first;
        state.tick = 0;
    }

    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setArgb(int a, int r, int g, int b) {
        paint.setARGB(a, r, g, b);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void measureTextHeight() {
        // ascent is negative above the baseline, so descent - ascent is the full height; for
        // example, ascent -18.5 and descent 4.8 give 23 after truncation.
        textHeight = (int) (paint.descent() - paint.ascent());
    }

    public void setFont(float size, float scale) {
        paint.setTextSize(size);
        paint.setTextScaleX(scale);
        measureTextHeight();
    }

    public void configurePaint(boolean clip, boolean otherFlag) {
        // Turns bitmap filtering off, so scaled regions are sampled without smoothing, and turns
        // antialiasing on.
        paint.setFilterBitmap(false);
        paint.setAntiAlias(true);
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void restoreCanvas() {
        try {
            System.out.println("cnt=" + canvas.getSaveCount());
            // restoreToCount(1) pops every save back to the canvas's initial state, which also
            // undoes any transform left by an unbalanced save; failures are logged and ignored.
            canvas.restoreToCount(1);
        } catch (Exception e) {
            Log.e("g init error", "e=" + e);
        }
    }

    public Texture createTexture(int w, int h) {
        Texture texture = new Texture();
        try {
            // Non-positive sizes make createBitmap throw, and in that case the method returns null
            // instead of a Texture.
            texture.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            texture.width = w;
            texture.height = h;
            return texture;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Without a cache, the decoded bitmap is wrapped directly. With a cache, the bitmap is stored
     * under "ID_"+resId and the method returns the texture of the last entry in cache.entries. A
     * decoding exception returns null in both paths.
     */
    public Texture loadTexture(int resId, TextureCache cache) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            if (cache == null) {
                Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), resId, opts);
                Texture texture = new Texture(bitmap);
                return texture;
            }
            Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), resId, opts);
            cache.put(bitmap, "ID_" + resId);
        } catch (Exception e) {
            return null;
        }
        return cache.entries.get(cache.entries.size() - 1).texture;
    }

    public void renewBuffer() {
        // The old bitmap is recycled before the replacement is allocated, so both are never held
        // at the same time.
        if (buffer != null) {
            System.out.println("renew graphic buffer");
            buffer.recycle();
            buffer = null;
            System.gc();
        }
        buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (canvas != null) {
            // Rebinding sends every later draw through canvas into the new buffer; with no canvas,
            // the bitmap is only kept in buffer.
            canvas.setBitmap(buffer);
        }
    }

    /**
     * Leaves paint, matrix and buffer null; the recycled bitmap must not be drawn afterwards.
     */
    public void release() {
        paint = null;
        matrix = null;
        if (buffer != null) {
            buffer.recycle();
        }
        buffer = null;
        System.out.println("del graphics");
    }

    // anchor bits 0-1: horizontal (1 = center, 2 = right), bits 2-3: vertical (1 = center, 2 = bottom)
    public void drawTexture(Texture tex, float dx, float dy, int anchor) {
        // Example: a 64x32 texture with anchor 9 (horizontal 1, vertical 2) at (100, 50) is drawn
        // from (68, 18). A field value of 0 or 3 leaves that coordinate as the left or top edge.
        switch (anchor & 3) {
            case 1:
                dx -= tex.width >> 1;
                break;
            case 2:
                dx -= tex.width;
                break;
        }
        switch ((anchor >> 2) & 3) {
            case 1:
                dy -= tex.height >> 1;
                break;
            case 2:
                dy -= tex.height;
                break;
        }
        // Only the region starting at tex.srcX/srcY, with the texture's width and height, is
        // copied at unchanged size to a float destination rectangle.
        canvas.drawBitmap(tex.bitmap, new Rect(tex.srcX, tex.srcY, tex.srcX + tex.width, tex.srcY + tex.height),
                new RectF(dx, dy, dx + tex.width, dy + tex.height), paint);
    }

    /**
     * Integer form of drawTexture with the same anchor rules; the destination is a Rect, so
     * positions stay on whole pixels.
     */
    public void drawTextureAt(Texture tex, int px, int py, int anchor) {
        switch (anchor & 3) {
            case 1:
                px -= tex.width >> 1;
                break;
            case 2:
                px -= tex.width;
                break;
        }
        switch ((anchor >> 2) & 3) {
            case 1:
                py -= tex.height >> 1;
                break;
            case 2:
                py -= tex.height;
                break;
        }
        canvas.drawBitmap(tex.bitmap, new Rect(tex.srcX, tex.srcY, tex.srcX + tex.width, tex.srcY + tex.height),
                new Rect(px, py, px + tex.width, py + tex.height), paint);
    }

    /**
     * Copies a width x height region from (srcX, srcY) to (dx, dy) at 1:1 scale with the shared
     * paint, so its current alpha applies.
     */
    public void drawRegion(Texture tex, int dx, int dy, int width, int height, int srcX, int srcY) {
        canvas.drawBitmap(tex.bitmap, new Rect(srcX, srcY, srcX + width, srcY + height),
                new Rect(dx, dy, dx + width, dy + height), paint);
    }

    public void drawRotated(Texture tex, int dx, int dy, int width, int height, int srcX, int srcY, int angle, float scale) {
        float scaledWidth = width * scale;
        float scaledHeight = scale * height;
        // keep the scaled region centered on the unscaled one
        int offsetX = (int) (dx + (width - scaledWidth) / 2.0f);
        int offsetY = (int) (dy + (height - scaledHeight) / 2.0f);
        // save/restore confines the rotation to this one draw, and the pivot is the center of the
        // scaled destination; for example, width 40, scale 0.5 and dx 100 give scaledWidth 20,
        // offsetX 110 and pivot x 120.
        canvas.save();
        canvas.rotate(angle, scaledWidth / 2 + offsetX, scaledHeight / 2 + offsetY);
        canvas.drawBitmap(tex.bitmap, new Rect(srcX, srcY, srcX + width, srcY + height),
                new RectF(offsetX, offsetY, scaledWidth + offsetX, scaledHeight + offsetY), paint);
        canvas.restore();
    }

    /**
     * Uses the same centering as drawRotated but without rotation; scaleX applies to both axes, so
     * a factor of 1.5 on a 20x20 region at (0, 0) draws it 30x30 from (-5, -5).
     */
    public void drawScaled(Texture tex, int dx, int dy, int width, int height, int srcX, int srcY, float scaleX) {
        float scaledWidth = width * scaleX;
        float scaledHeight = scaleX * height;
        int offsetX = (int) (dx + (width - scaledWidth) / 2.0f);
        int offsetY = (int) (dy + (height - scaledHeight) / 2.0f);
        canvas.drawBitmap(tex.bitmap, new Rect(srcX, srcY, srcX + width, srcY + height),
                new RectF(offsetX, offsetY, scaledWidth + offsetX, scaledHeight + offsetY), paint);
    }

    public void drawText(String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        int textWidth = (int) paint.measureText(text);
        // ascent is negative, so subtracting it moves the baseline down by its size, and y becomes
        // the top of the text instead of the baseline.
        int textY = (int) (y - paint.ascent());
        switch (anchor & 3) {
            case 1:
                x -= textWidth >> 1;
                break;
            case 2:
                x -= textWidth;
                break;
        }
        // Vertical anchoring uses textHeight, not the height of this string, so it is only correct
        // if measureTextHeight ran after the last text size change.
        switch ((anchor >> 2) & 3) {
            case 1:
                textY -= textHeight >> 1;
                break;
            case 2:
                textY -= textHeight;
                break;
        }
        canvas.drawText(text, x, textY, paint);
    }

    /**
     * Breaks text one character at a time: each glyph is measured, moved to a new line when it
     * would pass x + maxWidth, and drawn with top-left anchoring. Lines advance by fontSize, not
     * textHeight. Example: with x 0, maxWidth 100 and 12-pixel glyphs, 8 fit per line, since the
     * ninth would reach 108. The color and text size stay set on the shared paint after return.
     */
    public void drawWrappedText(String text, int x, int startY, int maxWidth, int color, int fontSize) {
        if (text == null) {
            return;
        }
        paint.setColor(color);
        paint.setTextSize(fontSize);
        measureTextHeight();
        int maxX = x + maxWidth;
        int y = startY;
        int cursorX = x;
        for (int i = 0; i < text.length(); i++) {
            // A newline only moves to the next line and is never drawn.
            if (text.charAt(i) == '\n') {
                y += fontSize;
                cursorX = x;
            } else {
                int glyphWidth = (int) paint.measureText(text, i, i + 1);
                if (cursorX + glyphWidth > maxX) {
                    y += fontSize;
                    cursorX = x;
                }
                drawText(text.substring(i, i + 1), cursorX, y, 0);
                cursorX += glyphWidth;
            }
        }
    }

    /**
     * Uses the same per-character wrapping, line step and lasting paint changes as
     * drawWrappedText.
     */
    public void drawWrappedTextSpaced(String text, int x, int startY, int maxWidth, int unused, int color, int fontSize) {
        if (text == null) {
            return;
        }
        paint.setColor(color);
        paint.setTextSize(fontSize);
        measureTextHeight();
        int maxX = x + maxWidth;
        int y = startY;
        int cursorX = x;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                y += fontSize;
                cursorX = x;
            } else {
                int glyphWidth = (int) paint.measureText(text, i, i + 1);
                if (cursorX + glyphWidth > maxX) {
                    y += fontSize;
                    cursorX = x;
                }
                drawText(text.substring(i, i + 1), cursorX, y, 0);
                cursorX += glyphWidth;
            }
        }
    }

    public void fillRect(int x, int y, int width, int height) {
        // The FILL style stays on the shared paint for later calls.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    // reads a little-endian sprite sheet: rects, animations with their parts, then named markers
    public Scene loadSheet(int resId, CommandBuffer buffer) {
        byte[] nameBuffer = new byte[16];
        // A sheet already loaded under the label "ID_"+resId is returned from the cache without
        // reading the resource again.
        for (int i = 0; i < buffer.count; i++) {
            if (buffer.slots[i].label.equals("ID_" + resId)) {   return buffer.slots[i].scene;       }
        }
        Scene sheet = new Scene();
        try {
            // The Scene is registered before parsing, so a parse that throws still leaves a partly
            // filled sheet in the buffer and returns it. Only a full parse reaches the labeling
            // step, so the lookup above does not find a failed sheet on the next call.
            buffer.addScene(sheet);
            InputStream input = context.getResources().openRawResource(resId);
            // The first stream is opened only to learn the size from available(); the data is then
            // read from a fresh stream in a single read call.
            int size = input.available();
            byte[] data = new byte[size];
            input.close();
            input = context.getResources().openRawResource(resId);
            input.read(data);
            input.close();
            ByteBuffer buf = ByteBuffer.allocate(size);
            buf.put(data);
            buf.position(0);
            // Byte order is set before any multi-byte read; the 4-byte name is read as single
            // bytes, one char each.
            buf.order(ByteOrder.LITTLE_ENDIAN);
            sheet.name = "" + (char) buf.get() + (char) buf.get() + (char) buf.get() + (char) buf.get();
            // Each rect is four shorts, or 8 bytes, so 12 rects take 96 bytes after this count.
            sheet.rectCount = buf.getShort();
            sheet.rects = new Rect2[sheet.rectCount];
            for (int i = 0; i < sheet.rectCount; i++) {
                sheet.rects[i] = new Rect2(buf.getShort(), buf.getShort(), buf.getShort(), buf.getShort());
            }
            sheet.animationCount = buf.getShort();
            sheet.animations = new Animation[sheet.animationCount];
            // Every animation stores a fixed number of keyframe slots, whatever its part count.
            // Each animation is 14 header bytes plus 10 bytes per keyframe: 94 bytes for 8 slots,
            // 214 bytes for 20.
            int keyframes = (sheet.name.equals("JSR3") || sheet.name.equals("JSR4")) ? 20 : 8;
            for (int i = 0; i < sheet.animationCount; i++) {
                // The seven header shorts are passed to the Animation constructor in file order.
                // Every keyframe slot is read even when partCount is smaller, which keeps the next
                // animation aligned.
                sheet.animations[i] = new Animation(buf.getShort(), buf.getShort(), buf.getShort(), buf.getShort(), buf.getShort(), buf.getShort(), buf.getShort());
                for (int j = 0; j < keyframes; j++) {
                    sheet.animations[i].frames[j] = new Keyframe(buf.getShort(), buf.getShort(), buf.getShort(), buf.getShort(), buf.getShort());
                }
            }
            sheet.markerCount = buf.getShort();
            sheet.markers = new Marker[sheet.markerCount];
            for (int i = 0; i < sheet.markerCount; i++) {
                // Each marker is two shorts followed by a 16-byte label, 20 bytes in all; the
                // label is decoded with the MS949 charset and keeps any padding bytes among its
                // 16.
                sheet.markers[i] = new Marker(buf.getShort(), buf.getShort());
                buf.get(nameBuffer, 0, 16);
                sheet.markers[i].label = new String(nameBuffer, "MS949");
            }
            // Tags the slot at index buffer.count with the cache label that the lookup loop above
            // compares against.
            buffer.slots[buffer.count].label = "ID_" + resId;
        } catch (Exception ex) {
            try {
                Logger.getLogger(BitmapCanvas.class.getName()).log(Level.SEVERE, null, ex);
            } catch (Throwable ignored) {
                // failures while logging are ignored
            }
        } catch (Throwable ignored) {
            // any other failure leaves the sheet partly filled
        }
        return sheet;
    }

    public int getSequenceLength(RenderState state, int sequence) {
        Marker marker = state.scene.markers[sequence];
        // marker.last is the last animation index, inclusive, so first 10 and last 14 give 4 for
        // a five-frame sequence.
        return marker.last - marker.first;
    }
    
    // draws the current frame, then steps the frame counter; returns the remaining loop count
    public int advanceFrame(RenderState state, int origX, int origY) {
        Scene sheet = state.scene;
        Marker marker = sheet.markers[state.sequence];
        // animationIndex is an absolute index into sheet.animations, set to marker.first by
        // startSequence.
        Animation anim = sheet.animations[state.animationIndex];
        // Each part's source Rect2 uses left/top as origin and right/bottom as width/height.
        for (int i = 0; i < anim.partCount; ++i) {
            // Parts are placed relative to the animation's own origin: with origX 100, anim.x 20
            // and a keyframe x of 5, the part is drawn at x 85.
            int ax = origX - anim.x + anim.frames[i].x;
            int ay = origY - anim.y + anim.frames[i].y;
            Rect2 rect = sheet.rects[anim.frames[i].rectIndex];
            // A keyframe with a scale above 0 draws with its own alpha, and the paint is then set
            // back to 0xFF, so any alpha set before this call is replaced by full opacity.
            if (anim.frames[i].scale > 0) {
                setAlpha(anim.frames[i].alpha);
                drawRegion(state.animation, ax, ay, rect.right, rect.bottom, rect.left, rect.top);
                setAlpha(0xFF);
            } else {
                drawRegion(state.animation, ax, ay, rect.right, rect.bottom, rect.left, rect.top);
            }
        }
        // loopsLeft > 0 counts down each time the sequence wraps from past marker.last back to
        // marker.first. loopsLeft < 0 loops forever. At 0 the frame no longer advances.
        int loopsLeft = state.loopsLeft;
        if (loopsLeft > 0) {
            // Example: with delay 3, the frame moves to the next animation every third call. With
            // first 10, last 12 and loopsLeft 2, moving past 12 wraps to 10 and leaves 1; the next
            // wrap leaves 0, so playback stops on animation 10, the marker's first frame.
            if (++state.tick >= anim.delay) {
                ++state.animationIndex;
                state.tick = 0;
                if (state.animationIndex > marker.last) {
                    state.animationIndex = marker.first;
                    state.loopsLeft = --loopsLeft;
                }
            }
        } else if (loopsLeft < 0) {
            if (++state.tick >= anim.delay) {
                ++state.animationIndex;
                state.tick = 0;
                if (state.animationIndex > marker.last) {
                    state.animationIndex = marker.first;
                }
            }
        }
        // A return of 0 means the sequence has finished its loops, and a negative value means it
        // loops forever.
        return state.loopsLeft;
    }

    /**
     * Draws one frame without touching the state counters. frame is an offset from marker.first
     * and is not checked against marker.last.
     */
    public void drawSequenceFrame(RenderState state, int sequence, int frame, int originX, int originY) {
        Scene sheet = state.scene;
        Marker marker = sheet.markers[sequence];
        Animation anim = sheet.animations[marker.first + frame];
        for (int i = 0; i < anim.partCount; ++i) {
            int ax = originX - anim.x + anim.frames[i].x;
            int ay = originY - anim.y + anim.frames[i].y;
            Rect2 rect = sheet.rects[anim.frames[i].rectIndex];
            if (anim.frames[i].scale > 0) {
                setAlpha(anim.frames[i].alpha);
                drawRegion(state.animation, ax, ay, rect.right, rect.bottom, rect.left, rect.top);
                setAlpha(0xFF);
            } else {
                drawRegion(state.animation, ax, ay, rect.right, rect.bottom, rect.left, rect.top);
            }
        }
    }

    /**
     * Works like drawSequenceFrame, but each part goes through drawRotated, so every part turns
     * about its own center rather than about the sprite origin.
     */
    public void drawSequenceFrameRotated(RenderState state, int sequence, int frame, int originX, int originY, int angle, float scale) {
        Scene sheet = state.scene;
        Marker marker = sheet.markers[sequence];
        Animation anim = sheet.animations[marker.first + frame];
        for (int i = 0; i < anim.partCount; ++i) {
            int ax = originX - anim.x + anim.frames[i].x;
            int ay = originY - anim.y + anim.frames[i].y;
            Rect2 rect = sheet.rects[anim.frames[i].rectIndex];
            if (anim.frames[i].scale > 0) {
                setAlpha(anim.frames[i].alpha);
                drawRotated(state.animation, ax, ay, rect.right, rect.bottom, rect.left, rect.top, angle, scale);
                setAlpha(0xFF);
            } else {
                drawRotated(state.animation, ax, ay, rect.right, rect.bottom, rect.left, rect.top, angle, scale);
            }
        }
    }

    /**
     * Each part is scaled about its own center by drawScaled, so the spacing between parts stays
     * unscaled while the parts themselves grow or shrink.
     */
    public void drawSequenceFrameScaled(RenderState state, int sequence, int frame, int ax, int ay, float scale) {
        Scene sheet = state.scene;
        Marker marker = sheet.markers[sequence];
        Animation anim = sheet.animations[marker.first + frame];
        for (int i = 0; i < anim.partCount; ++i) {
            int x = ax - (anim.x - anim.frames[i].x);
            int y = ay - (anim.y - anim.frames[i].y);
            Rect2 rect = sheet.rects[anim.frames[i].rectIndex];
            if (anim.frames[i].scale > 0) {
                setAlpha(anim.frames[i].alpha);
                drawScaled(state.animation, x, y, rect.right, rect.bottom, rect.left, rect.top, scale);
                setAlpha(0xFF);
            } else {
                drawScaled(state.animation, x, y, rect.right, rect.bottom, rect.left, rect.top, scale);
            }
        }
    }

    /**
     * Copies a rectangle from source's buffer to the same coordinates on this canvas, at 1:1 size
     * with the shared paint.
     */
    public void drawCanvasBitmap(BitmapCanvas source, int sx, int sy, int width, int height) {
        canvas.drawBitmap(source.buffer, new Rect(sx, sy, sx + width, sy + height),
                new Rect(sx, sy, sx + width, sy + height), paint);
    }

    /**
     * rx and ry are the corner radii, and the given style stays on the shared paint.
     */
    public void drawRoundRect(int x, int y, int width, int height, float rx, float ry, Paint.Style style) {
        paint.setStyle(style);
        RectF rect = new RectF(x, y, x + width, y + height);
        canvas.drawRoundRect(rect, rx, ry, paint);
    }
}
