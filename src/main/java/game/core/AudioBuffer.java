/*
 * Allocates a 40000-byte array on construction; release() drops the reference to it.
 */
package game.core;

public class AudioBuffer {

    private boolean ready;
    private byte data[];

    public AudioBuffer() {
        data = new byte[40000];
        ready = false;

    }

    public void release() {
        data = null;
    }
}
