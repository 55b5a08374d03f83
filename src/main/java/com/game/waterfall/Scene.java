/*
 * Abstract base for game screens. Subclasses supply rendering, pause, resume, release and the
 * touch callback. GameView adds input events to the queue from the UI thread, and processEvents
 * drains it on the render thread into fixed KeyState slots. handleTouch hit-tests one sprite
 * against the touch-down slot, and attach binds the scene to the view, registers it with the
 * sprite manager and copies the view's buffers.
 */
package com.game.waterfall;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import game.core.BitmapCanvas;
import game.core.DrawState;
import game.core.InputEvent;

public abstract class Scene {

	public BitmapCanvas frontBuffer;
	public BitmapCanvas backBuffer;
	public int phase = 0;
	public boolean paused;
	public ArrayList<InputEvent> events = new ArrayList<InputEvent>();
	public GameView view;
	public int frameCount;

	public boolean ready;
	boolean dirty = false;
	SurfaceHolder holder;

	public void addEvent(final InputEvent evt) {
		events.add(evt);
	}

	public abstract void onPause();

	public abstract boolean render();

	public abstract void release();

	public abstract void resume();

	/**
	 * Counts only while slot 0 is set (a touch-down not yet cleared by the render thread) and no
	 * sprite has claimed the tap. Bounds are inclusive: with x=100, right=200, y=50, bottom=90, a
	 * touch at (150,60) hits and (201,60) misses. A hit starts SpriteManager's 10-frame fade and
	 * shows the overlay.
	 */
	public boolean handleTouch(final DrawState dv) {
		if (view.inputState.slots[0].held) {
            if (!view.spriteManager.ready && dv.visible) {
                    int tx = view.inputState.slots[0].x;
                    int ty = view.inputState.slots[0].y;

                    if (tx >= (dv.x)
                            && tx <= (dv.right)
                            && ty >= (dv.y)
                            && ty <= (dv.bottom)) {
                        view.spriteManager.ready = true;
                        dv.frame = 10;
                        dv.animation = dv.overlay;

                        return true;
                    }
            }
		}

		return false;
	}

	public abstract void onTouch(final DrawState dv);

	public void attach(GameView view, Handler h) {
		paused = false;
		this.view = view;
		view.spriteManager.scene = this;
		frontBuffer = view.frontBuffer;
		backBuffer = view.backBuffer;
		ready = true;
		frameCount = 0;
	}

	public boolean processEvents() {
		InputEvent evt;
		int cx,cy;
		// Handled oldest first; inputState.count goes up once per event.
		while (events.size() > 0) {
			evt = events.get(0);


			cx = evt.posX;
			cy = evt.posY;

			view.inputState.count++;

			// slot 0: touch down, slot 1: drag position, slot 2: touch up,
			// slot 7: key down, slot 8: key up
			if (InputEvent.EventType.TOUCH == evt.type) {


				switch (evt.action) {
				case MotionEvent.ACTION_MOVE:

					// Moves are recorded only between a down and an up.
					if (view.inputState.pressed) {
						view.inputState.slots[1].x = cx;
						view.inputState.slots[1].y = cy;
						view.inputState.slots[1].held = true;
					}
					break;
				case MotionEvent.ACTION_DOWN:
					view.inputState.slots[0].x = cx;
					view.inputState.slots[0].y = cy;
					// The drag slot is seeded at the press point, so a drag starts where the
					// finger went down.
					view.inputState.slots[1].y = cy;
					view.inputState.slots[1].x = cx;
					view.inputState.pressed = true;
					view.inputState.slots[0].held = true;
					view.inputState.slots[1].held = true;
					break;
				case MotionEvent.ACTION_UP:
					view.inputState.slots[2].x = cx;
					view.inputState.slots[2].y = cy;
					view.inputState.slots[2].held = true;
					// Slot 2 stays set until the render thread clears it after a completed frame.
					view.inputState.slots[1].held = false;
					view.inputState.pressed = false;

					break;

				}
			} else if (InputEvent.EventType.KEY == evt.type) {
				switch (evt.action) {
				case KeyEvent.ACTION_UP:
					// For key events posX and posY both hold the key code, so these slots store
					// the key code, not a position.
					view.inputState.slots[8].x = cx;
					view.inputState.slots[8].y = cy;
					view.inputState.slots[8].held = true;
					view.inputState.slots[7].held = false;
					break;
					case KeyEvent.ACTION_DOWN:
						view.inputState.slots[7].x = cx;
						view.inputState.slots[7].y = cy;
						view.inputState.slots[7].held = true;

						break;

				}
			}
			events.remove(evt);
		}

		return true;
	}
}
