/*
 * Keeps a fixed pool of 100 DrawState slots addressed by id, so valid ids are 0 to 99. Scenes
 * create image or text sprites in slots, and drawSprite draws one slot per call and runs the touch
 * fade countdown. clearSprite resets a slot and releases textures only when the slot owns them.
 * ready marks that a sprite has taken a tap and blocks further hits until clear or clearAll resets
 * it.
 */
package com.game.waterfall;

import game.core.BitmapCanvas;
import game.core.DrawState;
import game.core.Texture;

public class SpriteManager {

	public static final int SPRITE_LIMIT = 100;

	public Scene scene;
	public boolean ready;
	DrawState[] sprites;
	int[] spriteIds;

	public SpriteManager() {
		sprites = new DrawState[SPRITE_LIMIT];
		for (int i = 0; i < (SPRITE_LIMIT); i++) {
			this.sprites[i] = new DrawState();
		}
		spriteIds = new int[SPRITE_LIMIT];
		ready = false;
	}

	/**
	 * Ignored unless the slot's state is 0, so callers clear the slot first.
	 */
	public void initSprite(int id, int x, int y, int w, int h, int flags,
			Texture anim) {
		DrawState dv = sprites[id];
		if (dv.state == 0) {
			dv.setup(id, x, y, w, h, flags, anim);
		}

	}

	public void clear() {
		for (int i = 0; i < (SPRITE_LIMIT); i++) {
			clearSprite(i);
			// Slots are nulled as well as reset, so this manager cannot be used again; clearAll
			// keeps the slot objects.
			sprites[i] = null;
		}

		ready = false;
	}

	public void clearSprite(int id) {

		if (sprites[id] == null)
			return;

		// ownsTextures 1 marks textures that createTextSprite built and this manager owns.
		// createSprite sets 0, so textures passed in by a caller are never released here.
		if (sprites[id].ownsTextures == 1) {

			if (sprites[id].parent != null) {
				sprites[id].parent.release();
			}

			if (sprites[id].animation != null) {
				sprites[id].animation.release();
			}

			if (sprites[id].shadow != null) {
				sprites[id].shadow.release();
			}

			if (sprites[id].overlay != null) {
				sprites[id].overlay.release();
			}

			sprites[id].ownsTextures = 0;
		}

		// Resets geometry and drops the texture reference; state 0 lets initSprite reuse the slot.
		sprites[id].setup(id, 0, 0, 0, 0, 0, null);
		sprites[id].state = 0;
	}

	public void drawSprite(BitmapCanvas graphics, int j) {
		DrawState dv = sprites[j];
		// The hit test runs before drawing, so a tap starts the fade in the same frame.
		scene.handleTouch(dv);

		if (dv.shadow != null) {
			// The shadow is drawn at the initial position, not at left/top.
			graphics.drawTextureAt(dv.shadow, dv.initialX, dv.initialY, 0);
		}

		if (dv.animation != null) {
			if (dv.frame <= 0) {
				if (dv.flipped) {
					graphics.setAlpha(100);
					graphics.drawTextureAt(dv.animation, dv.left, dv.top,
							dv.flags);
					graphics.setAlpha(255);
				} else
					graphics.drawTextureAt(dv.animation, dv.left, dv.top,
							dv.flags);
			} else {
				// fade out while the frame countdown runs

				graphics.setAlpha(255 * dv.frame / 10);
				// Alpha follows the countdown: frame 10 gives 255, 5 gives 127, 1 gives 25.
				graphics.drawTextureAt(dv.animation, dv.left, dv.top, dv.flags);
				graphics.setAlpha(255);
				// After the last fade frame, onTouch fires once and the image switches to parent.
				if (--dv.frame < 1) {
					scene.onTouch(dv);
					dv.animation = dv.parent;
				}
			}
			return;
		} else {
			// Without an image the countdown still runs, so onTouch still fires.
			if (dv.frame > 0) {
				if (--dv.frame < 1) {
					scene.onTouch(dv);
					dv.animation = dv.parent;
				}
			}
		}

	}

	public boolean clearAll() {
		for (int i = 0; i < (SPRITE_LIMIT); i++) {
			clearSprite(i);
		}
		ready = false;
		return true;
	}

	/**
	 * overlay becomes the image shown after a touch.
	 */
	public void createSprite(int id, Texture image, Texture overlay, int x, int y,
			int width, int height, int flags) {
		DrawState dv;
		clearSprite(id);

		initSprite(id, x, y, width, height, flags, image);
		dv = sprites[id];
		dv.overlay = overlay;
		dv.index = id;
		dv.ownsTextures = 0;
	}

	public void createTextSprite(GameView sc, int id, String text, int size,
			int color, int shadowColor, int x, int y, int flags) {
		int w, h;
		Texture anim;

		sc.frontBuffer.setFont(size, 1.0F);

		// Height is the font's descent minus its ascent, covering the full line height.
		w = (int) sc.frontBuffer.paint.measureText(text);
		h = (int) (sc.frontBuffer.paint.descent() - sc.frontBuffer.paint
				.ascent());

		// The slot's own textures are released before its references are dropped.
		clearSprite(id);

		DrawState dv = sprites[id];

		dv.overlay = null;
		dv.animation = null;
		dv.parent = null;

		anim = sc.frontBuffer.createTexture(w, h);

		// Centering uses the created bitmap's height rather than the measured one.
		h = anim.bitmap.getHeight();

		// frontBuffer's canvas temporarily draws into the new texture; it is pointed back at the
		// screen buffer below, otherwise later frames would draw into this texture.
		sc.frontBuffer.getCanvas().setBitmap(anim.bitmap);

		// Clears the texture to fully transparent before drawing.
		sc.frontBuffer.canvas.drawColor(0x00000000);

		sc.frontBuffer.setColor(shadowColor);
		int oY = (int) sc.frontBuffer.paint.descent() / 2;
		// The shadow is the same text shifted 2 px right and down, drawn first so the main text
		// covers it.
		sc.frontBuffer.drawText(text, w / 2 + 2, (h / 2) + 2 - oY, 5);

		sc.frontBuffer.setColor(color);
		sc.frontBuffer.drawText(text, w / 2, (h / 2) - oY, 5);

		sc.frontBuffer.getCanvas().setBitmap(sc.frontBuffer.buffer);

		// clearSprite left the slot at state 0, so setup runs here.
		initSprite(id, x, y, 0, 0, flags, anim);
		dv = sprites[id];

		// The overlay is the same texture, so a tap shows the same text.
		dv.overlay = anim;
		dv.index = id;
		dv.ownsTextures = 1;

	}

}
