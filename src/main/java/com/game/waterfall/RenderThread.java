/*
 * Drives the frame loop on its own thread. Each pass locks the surface canvas and synchronizes on
 * the surface holder. When the thread is not paused, the window has focus and phase is above 0,
 * the current scene drains its input queue and renders into the offscreen buffer, which is then
 * scaled onto the view. Each frame is padded to at least 33 ms. startEvent and endScene switch
 * scenes: a request made while a scene is active is stored as pending, the old scene is released,
 * and the pending event builds its replacement.
 */
package com.game.waterfall;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.logging.Level;
import java.util.logging.Logger;

import game.core.BitmapCanvas;
import game.screen.TitleState;

/**
 * Simple class used to drive rendering cycle.
 * 
 */
public class RenderThread extends Thread {

	/**
	 * Duration of the last frame, at least 33 after pacing. elapsedMillis adds these up and is
	 * reset by startEvent.
	 */
	public static int frameMillis = 1;
	public static long elapsedMillis;

	public enum EventType {

		EVT_NONE, EVT_LOGO, EVT_MAINMENU, EVT_EVENT, EVT_NETWORK,EVT_SELECTGAME, EVT_GAME1, EVT_GAME2,EVT_GAME3,EVT_GAME4, EVT_INFO,  EVT_END, EVT_MAX
	};
	public long frameStart;
	public long frameEnd;

	public Handler handler;
	public GameView view;
	public EventType currentEvent;
	public EventType pendingEvent;
	public BitmapCanvas buffer;
	public BitmapCanvas backBuffer;
	public boolean running;
	public boolean paused;

	public int mode = 0;
	private SurfaceHolder surfaceHolder;

	public RenderThread(SurfaceHolder holder, GameView gamePanel) {
		view = gamePanel;
		surfaceHolder = holder;

		// When a scene already exists, the thread starts paused with no event, so surfaceChanged
		// resumes that scene instead of building a new one.
		currentEvent = view.initialized ? EventType.EVT_INFO : EventType.EVT_LOGO;
		pendingEvent = EventType.EVT_NONE;
		paused=false;
		
		if (view.scene!=null) {
			currentEvent=EventType.EVT_NONE;
			pendingEvent = EventType.EVT_NONE;
			paused=true;
		}

		super.setName(this.getClass().getName());
	}

	/**
	 * 0 blocks drawing; startEvent and resumeScene set it to 1, pauseScene to 0.
	 */
	int phase = 0;

	private void drawFrame(Canvas canvas) {

		// Input queued from the UI thread is copied into inputState before render reads it.
		view.scene.processEvents();

		if (!view.scene.render()) {

		} else {
			
			// Runs only after a render that returns true, so touch-down (slot 0) and touch-up
			// (slot 2) each last for one completed frame.
			view.inputState.slots[0].held = false;
			
            view.inputState.slots[2].held = false;
            
			// The first rendered frame after the scene sets paused is copied once into backBuffer.
			if (view.scene.paused) {
				
				Log.d(this.toString(),"save lcd");
				view.scene.paused = false;
				backBuffer.drawCanvasBitmap(buffer, 0, 0, view.screenWidth,view.screenHeight);
			}
			// Scales the logical 480x800 rectangle to the view rectangle using the buffer's paint.
			canvas.drawBitmap(buffer.buffer, new Rect(0, 0, view.screenWidth,
					view.screenHeight), new Rect(0, 0, view.viewWidth,
					view.viewHeight), buffer.paint);

		}
	}

	/**
	 * Errors from release are logged and ignored, so the switch still happens. With no pending event,
	 * the loop stops.
	 */
	public void endScene(
			int cmd, int sender, int state, int data) {

    if (view.scene != null) {
        try {
            view.scene.release();
            System.gc();
        } catch (Exception e) {
            Log.d(view.scene+"End Scene error","e ="+e);
        }
    }

		view.scene = null;

		// view.scene is already null, so startEvent builds the pending scene directly instead of
		// queuing it again.
		if (pendingEvent != null
				&& pendingEvent != EventType.EVT_NONE) {
			startEvent( pendingEvent);

			pendingEvent = null;
			System.gc();

		} else {
			setRunning(false);
		}

	}

	/**
	 * Arguments are ignored; it only stops the loop.
	 */
	public void stopScene(int a,
                          int b, int c, int x) {

		setRunning(false);

	}

	public void pauseScene(int a,
                           int b, int c, int x) {
		// Repeated calls have no effect; phase 0 keeps drawFrame from running until resumeScene.
		if (paused) return;
		
		if (view.scene != null) {
			view.scene.onPause();

		}
		
		phase=0;
		paused=true;

	}

	public void resumeScene(int a,
                            int b, int c, int x) {
		
		if (!paused) return;
				
		if (view.scene!= null) {
			
			view.scene.resume();
	
		}
		
		phase = 1;
		
		paused=false;

	}

	/**
	 * Example: EVT_GAME1 while the logo scene is active sets phase 0 and makes EVT_GAME1 pending,
	 * and endScene releases the logo and calls back here. Now no scene is attached, so a
	 * WaterfallScene is built and phase returns to 1. Only EVT_INFO, EVT_LOGO and EVT_GAME1 map to
	 * a scene in the switch.
	 */
	public void startEvent( EventType evtObj) {

		Scene tempState = null;

		if (view.scene != null) {
			phase = 0;
			System.out.println(view.scene + " Running init-=--------------"
					+ evtObj);
			pendingEvent = evtObj;
			endScene(
                    0, 0, 0, 0);
		} else if (evtObj == null) {
			System.out.println(view.scene + " evt null-=--------------"
					+ evtObj);
			return;
		} else {
			System.out.println(view.scene + " Running init-=--------------"
					+ evtObj + " max=" + Runtime.getRuntime().maxMemory()
					/ (1024 * 1024));
			currentEvent = evtObj;
			switch (evtObj) {
			case EVT_INFO:

				tempState=new TitleState(view,handler);
				break;
			case EVT_LOGO:

				tempState = new LogoScene(view,handler);

				break;
			case EVT_GAME1:
				tempState = new WaterfallScene(view,handler);
				
				break;

			default:

				break;

			}
			
			view.scene = tempState;
			view.scene.holder = surfaceHolder;
			elapsedMillis = 0;
			phase = 1;
		}
	}

	@Override
	public void finalize() {
		System.out.println("------------end finally mem");
	}

	public void setRunning(boolean b) {
		Log.d("End Scene",""+running+"set is run"+b);
		running = b;
	}

	public void onSizeChanged(int width, int height) {
	}

	@Override
	public void run() {
		Canvas c;

		{
			// buffer must already be set by GameView.surfaceChanged, since its bitmap is used
			// before the loop starts.
			c = surfaceHolder.lockCanvas();

			if (c != null) {
				c.setBitmap(buffer.buffer);
				surfaceHolder.unlockCanvasAndPost(c);
			}
		}

		while (running) {
			c = null;


			try {
				c = surfaceHolder.lockCanvas(null);
				// GameView.destroy locks the same holder, so teardown cannot run in the middle of
				// a frame.
				synchronized (surfaceHolder) {

					frameStart = System.currentTimeMillis();

				if (!paused) {
					// With no focus or phase 0 the frame is skipped, but pacing and elapsed time
					// still advance.
					if (!MainGame.hasFocus || phase <= 0) {

					} else {

						drawFrame(c);
					}

					frameEnd = System.currentTimeMillis();

					// The +1 keeps it above zero. Example: a 10 ms frame gives 11, sleeps 22 and
					// counts 33, about 30 frames per second.
					frameMillis = (int) (frameEnd - frameStart + 1);

                    int minFrameDuration = 33;
					if (frameMillis<minFrameDuration) {
                        sleep(minFrameDuration - frameMillis);
						frameMillis=minFrameDuration;
					}

					elapsedMillis += frameMillis;

				} else {
					// While paused there is no sleep and elapsedMillis does not advance.
					Thread.yield();
				}

				}
            } catch (Exception e) {
				// Any exception ends the loop.
				running = false;

				Logger.getLogger(RenderThread.this.toString()).log(
						Level.SEVERE, null, e);
			}
			 finally {
				// The canvas is posted even after an exception, so the surface is not left locked.
				if (c != null) {
					surfaceHolder.unlockCanvasAndPost(c);
				}
			}
		}
	}

}
