/*
 * Hosts the game on a SurfaceView and owns the state that scenes and the render thread share. The
 * constructor builds the managers, loads the ranking table from the database (it seeds defaults
 * when load returns 0) and creates a render thread without starting it. initScreen should run
 * before surfaceChanged, because surfaceChanged hands frontBuffer and backBuffer to the thread.
 * Touch and key input becomes InputEvents queued on the current scene, and orientation readings
 * are kept in lastSensorEvent. surfaceCreated, surfaceChanged and surfaceDestroyed start, resume
 * and join the thread, and destroy tears everything down once.
 */
package com.game.waterfall;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import game.core.BitmapCanvas;
import game.core.InputEvent;
import game.core.KeyState;
import game.core.MathUtils;
import game.core.NetClient;
import game.core.Pools;
import game.core.SoundManager;
import game.core.TextureCache;

public class GameView extends SurfaceView implements SurfaceHolder.Callback,
		SensorEventListener {

	// Core stuff
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static Random timedRandom = new Random(System.currentTimeMillis());
	public static Random plainRandom = new Random();
	/**
	 * Shared with the lifecycle callbacks: surfaceChanged replaces it when the old thread has
	 * died, and surfaceDestroyed sets it to null after joining it.
	 */
	public static RenderThread renderThread;
	public static DbAdapter rankDb;


	// resources
	public Pools.CommandBuffer sheets;
	public TextureCache textures;

	public boolean ready = true;

	Display display;

	public String title;
	public String subtitle;
	public String footer;
	public BitmapCanvas frontBuffer;
	public BitmapCanvas backBuffer;
	public SensorEvent lastSensorEvent;
	public Ranking rankings;

	public String appName = "gh_waterfall";
	public String appVersion;
	public String country = null;
	public NetClient netClient;

	public SoundManager sound;
	public int frame = 0;
	
	/**
	 * Ratio of view pixels to the logical 480x800 screen; onTouchEvent divides by these to map
	 * touches back to logical coordinates.
	 */
	public float scaleX;
	public float scaleY;

	public int viewWidth;
	public int viewHeight;
	public KeyState inputState;
	public SpriteManager spriteManager;
	public SceneState sceneState;

	Scene scene;
	SensorManager sensorManager;
	Sensor orientationSensor;
	public SurfaceHolder holder;
	public Context context;
	public static MathUtils mathUtils;
	public MainGame game;
	public AttributeSet attrs;
	/**
	 * Read by the RenderThread constructor: true starts at EVT_INFO, false at EVT_LOGO.
	 */
	public boolean initialized = false;
	/**
	 * Makes a second destroy call do nothing; initScreen sets it true again.
	 */
	public boolean active = true;

	public GameView(Context context, AttributeSet attrs, MainGame m) {
		super(context, attrs);
		this.context = context;
		game = m;
		this.attrs = attrs;

		// adding the callback (this) to the surface holder to intercept events
		holder = getHolder();
		holder.addCallback(this);
		rankings = new Ranking();
		inputState = new KeyState();

		// Created but not started here; surfaceChanged attaches the buffers and starts it.
		renderThread = new RenderThread(getHolder(), this);

		spriteManager = new SpriteManager();

		mathUtils = new MathUtils();

		sound = new SoundManager(context);
		rankDb = new DbAdapter(context, "waterfallact");
		rankDb.open();


		appVersion = context.getString(R.string.waterfallaction_app_ver);

		try {
			long r = rankDb.load(rankings);
			// A load result of 0 is treated as an empty database, so defaults are written back
			// once.
			if (r == 0) {

			

				Log.d("View", "db init" + rankings.entries);

				rankings.rankMax = 1;
				rankings.scale = 1;
				rankings.version = 1;
				rankings.flags = 0;
				rankings.extraA = 0;
				rankings.playerName = "";
				// With no stored ranking, dateStamp holds the app version string.
				rankings.dateStamp = appVersion; // default

				rankDb.save(rankings);

			}
		} catch (Exception ex) {
			Logger.getLogger(GameView.class.getName()).log(Level.SEVERE, null,
					ex);
		}

		// Runs even when load or save throws, because the catch above swallows every Exception.
		rankDb.close();

		netClient = new NetClient(game);

		this.setDrawingCacheEnabled(true);
		sceneState = new SceneState(this);

		Log.d(this.toString(), "INIT ");

	}

	public void destroy() {
		if (!active)
			return;

		Log.d("JEvtMain",scene + "______________________"+renderThread);
		if (renderThread != null) {
			// endScene releases the scene and, when no event is pending, clears the thread's
			// running flag; the check below releases any scene that is still attached afterwards.
			renderThread.endScene(0, 0, 0, 0);
		}

		if (scene!=null) scene.release();

		scene = null;
		lastSensorEvent = null;
		// The render loop draws while holding this same holder object, so these teardowns wait for
		// any frame in progress to finish.
		synchronized (holder) {
			if (spriteManager != null) {
				spriteManager.clear();
				spriteManager = null;
			}
			if (sound != null) {
				sound.release();
				sound = null;
			}
			if (netClient != null) {
				netClient.close();
				netClient = null;
			}
		}

		if (frontBuffer != null) {
			frontBuffer.release();
		}

		frontBuffer = null;

		if (backBuffer != null) {
			backBuffer.release();
		}

		backBuffer = null;

		active = false;
	}

	/**
	 * Lets a non-UI thread hand ad content to the activity, which loads it on the UI thread.
	 */
	public void postAdContent(final String url, final String adJson) {

		game.runOnUiThread(new Runnable() {

			public void run() {

				game.loadAdContent(url, adJson);
			}
		});

	}

	public void setViewSize(int w, int h) {
		viewWidth = w;
		viewHeight = h;
		// Example: w=720 with screenWidth 480 gives scaleX 1.5.
		scaleX = (float) w / (float) screenWidth;
		scaleY = (float) h / (float) screenHeight;

		Log.d(this.toString(), w + "_INIT_" + h);
	}

	public void initScreen(Display display) {
		System.gc();
		// screenWidth briefly takes the layout width and is then overwritten with the logical 480;
		// only viewWidth keeps the real width.
		viewWidth = screenWidth = game.rootLayout.getWidth();
		viewHeight = game.rootLayout.getHeight();
		screenWidth=480;
		screenHeight=800;
		Log.d("init", viewWidth + " " + viewHeight);

		// Example: a 1080x1920 layout gives scaleX 2.25 and scaleY 2.4, with center (240, 400).
		scaleX = (float) viewWidth / (float) screenWidth;
		scaleY = (float) viewHeight / (float) screenHeight;
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;

		frontBuffer = new BitmapCanvas(new Canvas(), 0, 0, screenWidth,
				screenHeight);

		backBuffer = new BitmapCanvas(new Canvas(), 0, 0, screenWidth,
				screenHeight);

		frontBuffer.setContext(context);
		backBuffer.setContext(context);

		// A freshly seeded ranking has rankMax 1 and takes the false/false paint setting.
		if (rankings.rankMax == 0)
			frontBuffer.configurePaint(true, true);
		else
			frontBuffer.configurePaint(false, false);

		sheets = frontBuffer.createCommandBuffer();
		textures = new TextureCache();

		active = true;
	}

	/**
	 * Only clears the running flag and does not wait; surfaceDestroyed joins afterwards. Right
	 * after the flag is cleared the thread is usually still alive, so the first branch below
	 * usually only logs.
	 */
	public void stopThread() {
		if (renderThread == null)
			return;

		boolean retry;

		if (renderThread.isAlive()) {
			renderThread.running = false;
			System.gc();
			Log.d(this.toString(), "thread close"+ renderThread);
		}

		retry = renderThread.isAlive();

		if (retry) {
			System.out.println("th live!!!. ^^;");
		} else {
			renderThread.running = false;
			System.gc();
			Log.d(this.toString(), "thread close"+ renderThread);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int i) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// The key code fills both position fields; Scene.processEvents copies them into slots 7
		// and 8.
		if (scene != null)
			scene.addEvent(new InputEvent(InputEvent.EventType.KEY, msg
					.getAction(), keyCode, keyCode));

		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (scene != null)
			scene.addEvent(new InputEvent(InputEvent.EventType.KEY, msg
					.getAction(), keyCode, keyCode));

		return super.onKeyUp(keyCode, msg);
	}

	public void onSensorChanged(SensorEvent event) {
		// Only orientation events are kept; readers should lock the same view object.
		synchronized (this) { // Synchronizing on GameView.this
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				lastSensorEvent = event;
			}
		}
	}

	public boolean onTouchEvent(MotionEvent event) {

		// Example: a tap at x=540 with scaleX 2.25 maps to 240, the logical centerX. Returns true
		// so every touch is consumed.
		int cx = (int) (event.getX() / scaleX);
		int cy = (int) (event.getY() / scaleY);

		if (scene != null)
			scene.addEvent(new InputEvent(InputEvent.EventType.TOUCH, event.getAction(),cx,cy));

		return true;
	}

	public void setDisplay(Display display) {
		this.display = display;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(this.toString(), "Change" + MainGame.lifecycleState);
		// Acts only after surfaceCreated has set the lifecycle state to 0.
		if (MainGame.lifecycleState != 0)
			return;

		if (renderThread == null) {
			renderThread = new RenderThread(getHolder(), this);
		} else {
			// A live thread is resumed in place. A finished Thread cannot be started again, so a
			// new one is built below.
			if (renderThread.isAlive()) {
				if (renderThread.paused) {
					renderThread.resumeScene( 0, 0, 0, 0);
					renderThread.setRunning(true);
				}
				return;
			}
			renderThread = new RenderThread(getHolder(), this);
		}


		renderThread.buffer = frontBuffer;
		renderThread.backBuffer = backBuffer;
		
		// A new thread starts paused when a scene already exists (see its constructor), so it
		// resumes that scene. Otherwise it starts the initial event, EVT_LOGO or EVT_INFO.
		if (renderThread.paused) {
			renderThread.resumeScene(0, 0, 0, 0);
			renderThread.setRunning(true);
			renderThread.start();
		} else {
			if (renderThread.running) {
				System.out.println("what????");
				renderThread.resumeScene(0, 0, 0, 0);
				return;

			} else {
					renderThread.setRunning(true);
					renderThread.start();
					renderThread.startEvent( renderThread.currentEvent);

			}

		}

		renderThread.onSizeChanged(width, height);

	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(this.toString(), "Create");
		MainGame.lifecycleState = 0;

	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		int retry = 1;
		Log.d(this.toString(), MainGame.lifecycleState+"__Destroy"+renderThread);
		
		
		// Runs once: finally sets retry to 0. Nulling the thread makes the next surfaceChanged
		// build a fresh one, even if join threw.
		while (retry != 0) {
			try {
				stopThread();
				renderThread.join();
			} catch (Exception e) {
			} finally {
				retry = 0;
				renderThread = null;
			}
		}

	}

}
