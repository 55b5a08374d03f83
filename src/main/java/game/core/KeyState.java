/*
 * Tracks key input as a pressed flag, a count and nine KeySlot entries created up front, each
 * starting with code -1, zero position and button id, and not held.
 */
package game.core;

import android.util.Log;

public class KeyState implements Cloneable {

    public boolean pressed;
    public int count = 0;
    public KeySlot[] slots;

    public class KeySlot {

        public int code = -1;
        public int x = 0;
        public int y = 0;
        public int buttonId = 0;
        public boolean held = false;
    }

    public KeyState() {
        slots = new KeySlot[9];
        for (int i = 0; i < 9; i++) {
            slots[i] = new KeySlot();
        }
        pressed = false;
    }

    /**
     * Drops the slot array and logs when the object is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        slots = null;
        Log.d("keym", "del~~~~");
    }
}
