/*
 * Wraps each bitmap that is put in a Texture tagged with an id and keeps the entries in a list.
 * clear recycles every bitmap before emptying the list, so a Texture taken from an entry earlier
 * is left with a null bitmap.
 */
package game.core;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * The textures a scene loads, in the order they were put; clear releases them all.
 */
public class TextureCache {

    public class Entry {

        public String id;
        public Texture texture;
    }

    public ArrayList<Entry> entries = new ArrayList<Entry>();

    // appends the bitmap as the last entry
    public void put(Bitmap bitmap, String id) {
        Entry entry = new Entry();
        entry.id = id;
        entry.texture = new Texture(bitmap);
        // Ids are not checked, so a repeated id adds a second entry.
        entries.add(entry);
    }

    public void clear() {
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).texture.release();
        }
        entries.clear();
    }
}
