/*
 * Carries one input event as public fields: its kind (touch, key or other), an action code, an x/y
 * position, and slot and flags values.
 */
package game.core;

public class InputEvent implements Cloneable {
    public enum EventType {
        TOUCH,
        KEY,
        ETC
    }

    public EventType type;
    public int slot;
    public int action;
    public int posX;
    public int posY;
    public int flags;

    /**
     * slot starts at -1 and flags at 1.
     */
    public InputEvent(EventType type, int action, int x, int y) {
        this.type  = type;
        this.slot   = -1;
        this.action = action;
        this.posX   = x;
        this.posY   = y;
        this.flags  = 1;
    }
}
