package game.core;

public class InputEvent implements Cloneable {
    public enum EventType {
        TOUCH,
        KEY,
        ETC
    }

    public EventType type;
    public int slot;
    public int code;
    public int posX;
    public int posY;
    public int flags;

    /**
     * The pressed argument is stored in code. slot starts at -1 and flags at 1.
     */
    public InputEvent(EventType type, int pressed, int x, int y) {
        this.type  = type;
        this.slot   = -1;
        this.code   = pressed;
        this.posX   = x;
        this.posY   = y;
        this.flags  = 1;
    }
}
