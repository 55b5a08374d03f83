/*
 * Runs MainGame under Robolectric with a real-time render thread drawing into a bitmap. The
 * ScreenSurfaceView shadow gives the SurfaceView one Screen holder. start drives the activity
 * lifecycle, sizes that holder's bitmap to the view and fires the surface callbacks, which the
 * game needs before it draws. Input goes straight to GameView, and idle alternates main-looper
 * slices with real sleeps so that work posted by both threads moves forward. Screen's lock keeps
 * shot from copying a frame that is still being drawn.
 */
package com.game.waterfall;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gh.jranking.RankActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the game as a phone would and plays the steps of -Dplay, separated by spaces:
 * wait:MS, tap:X,Y, tilt:DEGREES, key:CODE, back, button:yes or button:no (on the dialog on top),
 * pause and resume (the home button and back), rotate (a configuration change), shot:NAME (the
 * screen to target/NAME.png).
 * Each RankActivity that MainGame starts for a result runs and answers it. The tests start the
 * game through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h850dp-mdpi", shadows = Play.ScreenSurfaceView.class)
public class Play {

    /** The phone's screen: the holder hands out a canvas over one bitmap. */
    public static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {

        /**
         * Set by start to the view's size before the surface callbacks fire; drawing needs it to
         * be set.
         */
        public Bitmap bitmap;
        /**
         * Held from lockCanvas to unlockCanvasAndPost, and taken by shot around its copy.
         */
        final ReentrantLock lock = new ReentrantLock();

        @Override
        public Canvas lockCanvas() {
            // A ReentrantLock belongs to the thread that locked it, so unlockCanvasAndPost must
            // run on that same thread or it throws IllegalMonitorStateException.
            lock.lock();
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty rectangle is ignored; every lock covers the whole bitmap.
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            lock.unlock();
        }
    }

    @Implements(SurfaceView.class)
    public static class ScreenSurfaceView extends ShadowSurfaceView {

        /**
         * One Screen for each shadowed view, so getHolder always returns the same holder and its
         * bitmap.
         */
        final Screen screen = new Screen();

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return screen;
        }
    }

    public ActivityController<MainGame> controller;
    public MainGame game;

    /** MainGame through create, start, resume and visible, with focus, then its surface. */
    public MainGame start() {
        controller = Robolectric.buildActivity(MainGame.class);
        // postCreate, visible and window focus follow resume, as on a device, before the view is
        // used.
        game = controller.create().start().postCreate(null).resume().visible()
                .windowFocusChanged(true).get();
        Screen screen = (Screen) game.gameView.getHolder();
        // viewWidth and viewHeight are read after setup; the tests see 480 by 800.
        screen.bitmap = Bitmap.createBitmap(game.gameView.viewWidth, game.gameView.viewHeight,
                Bitmap.Config.ARGB_8888);
        surfaceCreated();
        return game;
    }

    void surfaceCreated() {
        Screen screen = (Screen) game.gameView.getHolder();
        // Each registered callback gets surfaceCreated and then surfaceChanged, with the bitmap's
        // size.
        for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
            callback.surfaceCreated(screen);
            callback.surfaceChanged(screen, PixelFormat.RGBA_8888, screen.bitmap.getWidth(),
                    screen.bitmap.getHeight());
        }
    }

    void surfaceDestroyed() {
        Screen screen = (Screen) game.gameView.getHolder();
        for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
            callback.surfaceDestroyed(screen);
        }
    }

    /** The home button: MainGame stops and its window with the surface goes away. */
    public void pause() {
        // The activity callbacks run first, then the surface goes away.
        controller.pause().stop();
        surfaceDestroyed();
    }

    public void resume() {
        // The Screen and its bitmap survive the pause, so surfaceCreated can report the same size
        // again.
        controller.restart().start().resume();
        surfaceCreated();
    }

    /** A configuration change: the surface goes away while MainGame is recreated. */
    public void rotate() {
        // The surface is destroyed before recreate. surfaceCreated then uses the holder of the new
        // MainGame's gameView, which the configuration test shows is the same view.
        surfaceDestroyed();
        game = controller.recreate().windowFocusChanged(true).get();
        surfaceCreated();
    }

    /** Lets the render thread run while the main looper takes what it posts. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The do-while runs at least once, so idle(0) still flushes one 5 ms slice. idleFor
        // advances the looper clock and runs what is due, and the sleep gives the render thread
        // real time.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early instead of failing.
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    public void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time; the up is stamped 60 ms later, after 60 ms of idling,
        // so frames run while the press is held.
        game.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(60);
        game.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
    }

    public void tilt(float degrees) {
        // An orientation reading whose third value carries the tilt in degrees.
        game.gameView.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
                .setValues(new float[] {0, 0, degrees}).build());
    }

    public void key(int code) {
        // Down, then 100 ms of idling, then up, so the render thread sees the key held.
        game.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(100);
        game.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    public void back() {
        // Back goes to MainGame's onKeyDown rather than to the view.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The phone's part in startActivityForResult: each RankActivity that MainGame started runs,
     * and its answer goes back to MainGame.
     */
    public void answer() {
        ShadowActivity.IntentForResult sent;
        // The loop runs until no started-for-result intent is left. Each RankActivity is set up
        // with the intent MainGame sent, and its result code and intent go back through
        // receiveResult.
        while ((sent = shadowOf(game).getNextStartedActivityForResult()) != null) {
            ShadowActivity rank = shadowOf(Robolectric.buildActivity(RankActivity.class, sent.intent).setup().get());
            shadowOf(game).receiveResult(sent.intent, rank.getResultCode(), rank.getResultIntent());
        }
    }

    /** Presses a button of the dialog on top. */
    public void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    }

    public void shot(String name) throws Exception {
        Screen screen = (Screen) game.gameView.getHolder();
        // Holding Screen's lock means the render thread is not drawing while the bitmap is
        // compressed. The target directory must already exist, or FileOutputStream throws.
        screen.lock.lock();
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            screen.lock.unlock();
        }
    }

    /** Stops the render thread, then takes MainGame down. */
    @After
    public void stop() throws Exception {
        // renderThread is static. It is told to stop and given up to 2 seconds to finish before
        // the activity is torn down.
        RenderThread thread = GameView.renderThread;
        if (thread != null) {
            thread.running = false;
            thread.join(2000);
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void play() throws Exception {
        start();
        // With no steps given, the run waits 3 seconds and saves target/play.png.
        String steps = System.getProperty("play", "");
        if (steps.isBlank()) {
            steps = "wait:3000 shot:play";
        }
        // Steps split on any whitespace. split with a limit of 2 keeps any further colons in the
        // argument.
        for (String step : steps.trim().split("\\s+")) {
            String[] part = step.split(":", 2);
            String arg = part.length > 1 ? part[1] : "";
            switch (part[0]) {
                case "wait":
                    idle(Long.parseLong(arg));
                    break;
                case "tap":
                    String[] xy = arg.split(",");
                    tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                    break;
                case "tilt":
                    tilt(Float.parseFloat(arg));
                    break;
                case "key":
                    key(Integer.parseInt(arg));
                    break;
                case "back":
                    back();
                    break;
                case "pause":
                    pause();
                    break;
                case "resume":
                    resume();
                    break;
                case "rotate":
                    rotate();
                    break;
                case "button":
                    // Any argument other than yes presses the negative button.
                    button(arg.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
                    break;
                case "shot":
                    shot(arg);
                    break;
                default:
                    // An unknown step stops the run with its text.
                    throw new IllegalArgumentException("unknown step " + step);
            }
            // After every step the looper is flushed and any pending RankActivity is answered, so
            // results reach MainGame before the next step.
            idle(0);
            answer();
        }
    }
}
