/*
 * Robolectric tests, run with native graphics, for the game's core: sprite-sheet loading and frame
 * advance, anchor-flag placement of textures and text, scaled and rotated drawing, DrawState
 * alignment, clamped scaling, and SoundManager's wav loading, channel cycling and resume. Drawing
 * tests paint into the 200x200 BitmapCanvas buffer and read it back with drawn(), which also
 * clears it, so each draw must be followed by one drawn() call before the next draw.
 */
package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioFormat;

import com.game.waterfall.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreTest {

    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each test gets a fresh 200x200 canvas, so buffer contents never leak between tests.
     */
    BitmapCanvas canvas() {
        BitmapCanvas canvas = new BitmapCanvas(new Canvas(), 0, 0, 200, 200);
        canvas.setContext(context);
        return canvas;
    }

    @Test
    public void loadSheetReadsRectsAnimationsAndLabelledMarkers() {
        BitmapCanvas canvas = canvas();
        // The expected numbers are fixed by the contents of the raw sheet resource, so editing
        // that file means updating these values.
        Pools.Scene sheet = canvas.loadSheet(R.raw.waterfallaction_sprite_game, canvas.createCommandBuffer());
        assertEquals("WFS1", sheet.name);
        assertEquals(17, sheet.rectCount);
        Pools.Rect2 rect = sheet.rects[7];
        assertEquals(40, rect.left);
        assertEquals(40, rect.top);
        assertEquals(40, rect.right);
        assertEquals(19, sheet.animationCount);
        assertEquals(12, sheet.animations[14].frames[0].rectIndex);
        assertEquals(1, sheet.animations[14].partCount);
        assertEquals(17, sheet.markerCount);
        assertEquals(12, sheet.markers[12].first);
        assertEquals(14, sheet.markers[12].last);
        assertTrue(sheet.markers[12].label.startsWith("splash"));
        assertEquals(18, sheet.markers[16].first);
    }

    @Test
    public void advanceFrameCountsLoopsDownAtTheWrapLoopsForeverOrHolds() {
        BitmapCanvas canvas = canvas();
        Pools.RenderState state = canvas.createRenderState();
        state.scene = canvas.loadSheet(R.raw.waterfallaction_sprite_game, canvas.createCommandBuffer());
        state.animation = new Texture(Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888));
        // Marker 12 spans animations 12 to 14, so with two loops the returned counts step 2,2 then
        // 1,1,1 at the first wrap, then reach 0 at the second wrap and hold at index 12.
        BitmapCanvas.startSequence(state, 12, 2);
        int[] left = new int[7];
        for (int i = 0; i < 7; i++) {
            left[i] = canvas.advanceFrame(state, 100, 100);
        }
        assertEquals("[2, 2, 1, 1, 1, 0, 0]", java.util.Arrays.toString(left));
        assertEquals(12, state.animationIndex);
        // A count of -1 loops forever and every call returns -1; seven advances from 12 through
        // the three-animation range end on 13, which is 12 + 7 mod 3.
        BitmapCanvas.startSequence(state, 12, -1);
        for (int i = 0; i < 7; i++) {
            assertEquals(-1, canvas.advanceFrame(state, 100, 100));
        }
        assertEquals(13, state.animationIndex);
        assertEquals(12, state.previousSequence);
    }

    /**
     * Starts from an inverted rect (left = width, right = -1) so the first union sets it;
     * Rect.union(x, y) makes right and bottom the inclusive last pixel, which is why expectations
     * use +9 for a 10-wide texture. An empty buffer returns the inverted rect.
     */
    Rect drawn(BitmapCanvas canvas) {
        Rect box = new Rect(canvas.width, canvas.height, -1, -1);
        for (int y = 0; y < canvas.height; y++) {
            for (int x = 0; x < canvas.width; x++) {
                if (Color.alpha(canvas.buffer.getPixel(x, y)) != 0) {
                    box.union(x, y);
                }
            }
        }
        // Clearing here lets the next draw be measured alone.
        canvas.buffer.eraseColor(0);
        return box;
    }

    @Test
    public void anchorBitsPlaceTheTopLeft() {
        BitmapCanvas canvas = canvas();
        Texture tex = new Texture(Bitmap.createBitmap(10, 6, Bitmap.Config.ARGB_8888));
        tex.bitmap.eraseColor(Color.RED);
        // For the 10x6 texture, anchor 5 shifts by half of each side (50-5, 50-3), 10 by the full
        // size (50-10, 50-6), and 3 leaves the top-left at the point like 0.
        int[][] cases = {{0, 50, 50}, {5, 45, 47}, {10, 40, 44}, {3, 50, 50}};
        for (int[] c : cases) {
            canvas.drawTextureAt(tex, 50, 50, c[0]);
            assertEquals(new Rect(c[1], c[2], c[1] + 9, c[2] + 5), drawn(canvas));
        }
        canvas.setColor(Color.BLACK);
        canvas.setFont(20, 1);
        canvas.drawText("H", 100, 100, 0);
        Rect topLeft = drawn(canvas);
        // Anchor 10 must move text left by the measured width and up by textHeight; anchor 5 moves
        // it left by width >> 1, an integer halving.
        int width = (int) canvas.paint.measureText("H");
        canvas.drawText("H", 100, 100, 10);
        Rect bottomRight = drawn(canvas);
        assertEquals(topLeft.left - width, bottomRight.left);
        assertEquals(topLeft.top - canvas.textHeight, bottomRight.top);
        canvas.drawText("H", 100, 100, 5);
        assertEquals(topLeft.left - (width >> 1), drawn(canvas).left);
        // A single short word fits within width 50, so both wrapped variants must land exactly
        // where anchor-0 text does.
        canvas.drawWrappedText("H", 100, 100, 50, Color.BLACK, 20);
        assertEquals(topLeft, drawn(canvas));
        canvas.drawWrappedTextSpaced("H", 100, 100, 50, 0, Color.BLACK, 20);
        assertEquals(topLeft, drawn(canvas));
    }

    @Test
    public void aScaledPartRotatesAboutItsOwnCentre() {
        BitmapCanvas canvas = canvas();
        Texture tex = new Texture(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        tex.bitmap.eraseColor(Color.RED);
        // A solid rectangle turned 180 degrees about its own centre covers the same pixels, so any
        // other pivot would change the box.
        canvas.drawScaled(tex, 100, 50, 40, 20, 0, 0, 0.5f);
        Rect still = drawn(canvas);
        canvas.drawRotated(tex, 100, 50, 40, 20, 0, 0, 180, 0.5f);
        assertEquals(still, drawn(canvas));
    }

    @Test
    public void drawStateSetupAlignsByFlagsAndAddsTheParentSize() {
        DrawState state = new DrawState();
        // Flag 1 moves x left by half the width (100 - 20 = 80) while left keeps the given 100 and
        // right is x + 40.
        state.setup(1, 100, 100, 40, 20, 1, null);
        assertEquals(80, state.x);
        assertEquals(120, state.right);
        assertEquals(100, state.left);
        assertEquals(100, state.y);
        // Flags 2 and 8 move by the full size: x = 100 - 40, y = 100 - 20.
        state.setup(1, 100, 100, 40, 20, 2 | 8, null);
        assertEquals(60, state.x);
        assertEquals(80, state.y);
        // Flag 4 halves the height by integer division: 21 / 2 = 10 gives y = 90, and centerY
        // stays at the given 100.
        state.setup(1, 100, 100, 40, 21, 4, null);
        assertEquals(90, state.y);
        assertEquals(100, state.centerY);
        Texture parent = new Texture();
        parent.width = 10;
        parent.height = 6;
        // With a parent its size is added to the far edges: right = 100 + 40 + 10 and bottom = 100
        // + 20 + 6; flags 3 and 12 leave x at 100.
        state.setup(1, 100, 100, 40, 20, 3 | 12, parent);
        assertEquals(100, state.x);
        assertEquals(150, state.right);
        assertEquals(126, state.bottom);
        assertSame(parent, state.animation);
    }

    @Test
    public void scaleClampedCapsFromAboveOnly() {
        // The result is a * b / c capped at b: 50 / 3 = 16 caps to 10, 10 / 3 = 3 stays, and -50 /
        // 3 truncates to -16 with no lower cap; 382 caps to 255 and 75 caps to 60.
        assertEquals(10, MathUtils.scaleClampedInt(5, 10, 3));
        assertEquals(3, MathUtils.scaleClampedInt(1, 10, 3));
        assertEquals(-16, MathUtils.scaleClampedInt(-5, 10, 3));
        assertEquals(255, MathUtils.scaleClampedInt(3000, 255, 2000));
        assertEquals(60f, MathUtils.scaleClamped(2500, 60, 2000), 0);
    }

    @Test
    public void loadSoundTakesTheWavFormatAndKeepsItById() {
        // The first play loads the wav and keeps its header format in the map by resource id; a
        // second play must reuse that same object.
        SoundManager sound = new SoundManager(context);
        sound.playSound(R.raw.common_ok);
        SoundManager.SoundData data = sound.sounds.get(R.raw.common_ok);
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, data.encoding);
        assertEquals(AudioFormat.CHANNEL_CONFIGURATION_MONO, data.channels);
        assertEquals(22050, data.sampleRate);
        sound.playSound(R.raw.common_ok);
        assertSame(data, sound.sounds.get(R.raw.common_ok));
        assertEquals(1, sound.sounds.size());
    }

    @Test
    public void playingAChannelAgainAtOnceWaitsForItsThread() throws Exception {
        SoundManager sound = new SoundManager(context);
        // Two plays in a row on the same channel make the second wait for the first's thread; a
        // hang there would leave this thread alive past the 30-second join.
        Thread caller = new Thread(() -> {
            for (int i = 0; i < 10; i++) {
                sound.playOnChannel(1, R.raw.common_ok, 0);
                sound.playOnChannel(1, R.raw.common_ok, 0);
            }
        });
        caller.start();
        caller.join(30000);
        assertFalse(caller.isAlive());
    }

    @Test
    public void updateResumesAChannelFromItsSavedFrame() throws Exception {
        SoundManager sound = new SoundManager(context);
        sound.playOnChannel(1, R.raw.common_ok, 0);
        // Waiting for the first play keeps its writes out of the listener installed below.
        sound.soundTracks[1].thread.join();
        // Synchronised because the channel's own thread appends to it.
        List<Integer> written = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> written.add(bytes.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // A saved state at frame 100 must make update() write the data minus the 44-byte
            // header and 100 frames of 2 bytes each.
            sound.trackStates[1] = sound.new TrackState(1, true, R.raw.common_ok, 100, 0, 0);
            sound.update();
            sound.soundTracks[1].thread.join();
        } finally {
            // ShadowAudioTrack listeners are static, so leaving one installed would record writes
            // from later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        int size = sound.sounds.get(R.raw.common_ok).bytes.length;
        assertTrue(written.contains(size - 44 - 200)); // 100 frames of 2 bytes
    }

    @Test
    public void playSoundCyclesChannelsOneToFourAndIsSilentWhileDisabled() {
        // Five plays use channels 1, 2, 3, 4 and then wrap to 1, so overvoice replaces ok there,
        // channel 0 stays unused and the next channel is 2.
        SoundManager sound = new SoundManager(context);
        int[] ids = {R.raw.common_ok, R.raw.common_move, R.raw.waterfallaction_select,
            R.raw.common_gameclear, R.raw.common_overvoice};
        for (int id : ids) {
            sound.playSound(id);
        }
        assertEquals(R.raw.common_overvoice, sound.soundTracks[1].soundId);
        assertEquals(R.raw.common_move, sound.soundTracks[2].soundId);
        assertEquals(R.raw.common_gameclear, sound.soundTracks[4].soundId);
        assertEquals(0, sound.soundTracks[0].soundId);
        // While disabled, playSound changes neither the next channel nor any track.
        sound.disable();
        sound.playSound(R.raw.waterfallaction_gameover);
        assertEquals(2, sound.nextChannel);
        assertEquals(R.raw.common_move, sound.soundTracks[2].soundId);
    }
}
