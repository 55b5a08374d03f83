/*
 * Defines the data of an animated scene as inner classes: rectangles, keyframes, frame markers and
 * animations held in a Scene, plus a buffer of 100 slots that each hold a Scene. The classes are
 * not static, so they can only be built through a Pools instance, which the create methods supply.
 * Clearing runs top-down: CommandBuffer.clear() resets each slot, the slot clears its Scene, and
 * the Scene clears each Animation's frames before dropping its arrays.
 */
package game.core;

public class Pools {

    public class Rect2 {

        public short left, top, right, bottom;

        public Rect2(short p_left, short p_top, short p_right, short p_bottom) {
            left = p_left;
            top = p_top;
            right = p_right;
            bottom = p_bottom;
        }
    }

    public class Keyframe {

        public short x, y, scale, alpha, rectIndex;

        public Keyframe(short p_rectIndex, short p_x, short p_y, short p_scale, short p_alpha) {
            rectIndex = p_rectIndex;
            x = p_x;
            y = p_y;
            scale = p_scale;
            alpha = p_alpha;
        }
    }

    public class Marker {

        public String label;
        short first, last;

        public Marker(short p_first, short p_last) {
            first = p_first;
            last = p_last;
        }
    }

    public class Animation {

        public short x, y;
        short w, h, speed, delay, partCount;
        /**
         * Room for at most 20 keyframes per animation; after clearFrames() the array is null and
         * storing a frame throws NullPointerException.
         */
        public Keyframe frames[] = new Keyframe[20];

        public Animation(short p_x, short p_y, short p_w, short p_h, short p_speed, short p_delay, short p_partCount) {
            x = p_x;
            y = p_y;
            w = p_w;
            h = p_h;
            speed = p_speed;
            delay = p_delay;
            partCount = p_partCount;
        }

        public void clearFrames() {
            frames = null;
        }
    }

    public class Scene {

        public String name = "";
        public int markerCount, rectCount, animationCount;
        public Rect2 rects[];
        public Marker markers[];
        public Animation animations[];

        /**
         * Needs animations to hold at least animationCount non-null entries, since the loop goes
         * by the count rather than the array length.
         */
        public void clear() {
            rects = null;
            markers = null;
            for (int i = 0; i < animationCount; i++) {
                animations[i].clearFrames();
            }
            animations = null;
        }
    }

    public class CommandSlot {

        public Scene scene;
        String label = "";

        /**
         * A slot whose scene was never set throws NullPointerException here, and so does a
         * CommandBuffer.clear() that reaches it.
         */
        public void reset() {
            scene.clear();
            scene = null;
            label = "";
        }
    }

    public class CommandBuffer {

        public int count;
        public CommandSlot slots[] = new CommandSlot[100];

        public void clear() {
            for (int i = 0; i < 100; i++) {
                CommandSlot item = slots[i];
                if (item != null) {
                    item.reset();
                    slots[i] = null;
                }
            }
            count = 0;
        }

        // stores the scene in the current slot without advancing count
        public void addScene(Scene s) {
            // count must stay below 100 or this indexes past the slot array; the slot is created
            // on first use and a previous scene in it is overwritten without being cleared.
            if (slots[count] == null) {
                slots[count] = new CommandSlot();
            }
            slots[count].scene = s;
        }
    }

    public class RenderState {

        int animationIndex, tick, sequence, previousSequence, loopsLeft;
        public Scene scene;
        public Texture animation;
    }

    public Scene createScene() {
        return new Scene();
    }

    public RenderState createRenderState() {
        return new RenderState();
    }

    public CommandBuffer createCommandBuffer() {
        return new CommandBuffer();
    }
}
