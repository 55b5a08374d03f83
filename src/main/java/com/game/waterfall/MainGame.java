/*
 * Activity that hosts the game: a vertical LinearLayout holds a FrameLayout with the GameView,
 * sized to the display minus a 50dp strip, and below it an AdMob banner or a WebView. The static
 * lifecycleState gates onCreate, so a second instance finishes at once, while a configuration
 * change hands the live GameView to the next instance through onRetainNonConfigurationInstance and
 * restoreWorker. Lifecycle callbacks pause, resume or stop the shared GameView.renderThread and
 * register or unregister the orientation sensor. Dialog buttons write codes into input slot 5, and
 * RankActivity results are saved through GameView.rankDb.
 */
package com.game.waterfall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import ads.AdConfig;

import com.gh.jranking.RankActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import game.core.KeyState;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MainGame extends Activity  {
    /**
     * Created at most once; startTimer returns early while this is set.
     */
    Thread timerThread;
    /**
     * While false the timer thread keeps ticking but neither counts nor toggles the banner.
     */
    boolean running = true;
    AdView adView;
    WebView webView;
    /**
     * Time in milliseconds the banner stays attached (show) or detached (hide) before the timer
     * flips it.
     */
    int adShowMs = 0, adHideMs=0;
    /**
     * Static so a later back press can see the toast shown by the first one.
     */
    public static Toast exitToast;
    /**
     * True from the first back press until the exit toast is gone; a press while true exits.
     */
    private boolean exitPending=false;
    public GameView gameView;
    private Display display;
    public LinearLayout rootLayout; //main view
    public FrameLayout gameContainer; // holds the game view above the banner
    public static String TAG = "WATERFALL";
    public static int lifecycleState = 0; // 0 running, 1 paused, -1 destroying, 3 retained
    public static boolean hasFocus = false;
    public static float getDensity(Context c) {
        return c.getResources().getDisplayMetrics().density;
    }
    /**
     * Rounds to the nearest pixel: 50dp at density 2.625 gives 50*2.625+0.5 = 131.75, cast to 131;
     * at density 1 the dp value is returned unchanged.
     */
    static public int dpToPx(Context c, int dp) {
        float scale = getDensity(c);
        return (scale != 1.0f) ? (int)(dp * scale + 0.5) : dp;
    }
    boolean started = false;
    /**
     * Advanced by 1000 per tick of the timer thread and reset to 0 after each show or hide.
     */
    int elapsedMs = 0;
    /**
     * Returns false when a GameView retained by the previous instance was recovered, true
     * otherwise; onCreate ignores the result and tests gameView for null instead.
     */
    private boolean restoreWorker() {
        HashMap st;
        Object object = this.getLastNonConfigurationInstance();
        if(object != null) {
            st = (HashMap) object;
            this.gameView = (GameView) st.get("worker");
            Log.d(this.toString(),"restore!!!" + GameView.renderThread);
            // The map is emptied once its GameView has been taken.
            st.clear();
            return false;
        }
        return true;
    }
    /**
     * Score submission. It uses TYPE 1 and request code 11, which onActivityResult answers. The
     * extra keyed by extraKey is added only when extraKey is non-null.
     */
    void openRankActivityWithScore(String gid, String ver, int stage, int rank, String nickname, int score, int level, String etc, String extraKey, String extraValue) {
        Intent intent = new Intent(this,RankActivity.class);
        intent.putExtra("TYPE",1);
        intent.putExtra("GID",gid);
        intent.putExtra("VER",ver);
        intent.putExtra("TID",stage);
        intent.putExtra("UID",rank);
        intent.putExtra("NICK",nickname);
        intent.putExtra("CMT",etc);
        // The score request adds SCORE and LV to the same server extras used by openRankActivity.
        intent.putExtra("IP","scores.example");
        intent.putExtra("PORT",8081);
        intent.putExtra("ORT",1);
        intent.putExtra("SCORE",score);
        intent.putExtra("LV",level);
        if(extraKey != null)
            intent.putExtra(extraKey, extraValue);
        startActivityForResult (intent,11);
    }
    /**
     * Background loop that wakes every second. Once the banner has been detached longer than
     * adHideMs it calls showAd, and once attached longer than adShowMs it calls hideAd. Because
     * the test is strictly greater, adShowMs 30000 hides the banner on the tick that reaches
     * 31000. Only an interrupt ends the loop.
     */
    public void startTimer() {
        if(timerThread != null) return;
        timerThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000);
                        if (adView == null || !running) {
                            continue;
                        }
                        elapsedMs += 1000;
                        // indexOfChild returns -1 when the banner is not currently in rootLayout.
                        if(rootLayout.indexOfChild(adView) == -1) {
                            if(elapsedMs > adHideMs) {
                                showAd();
                            } else continue;
                        } else if(rootLayout.indexOfChild(adView) != -1) {
                            if(elapsedMs > adShowMs) {
                                hideAd();
                            } else continue;
                        }
                        elapsedMs = 0;
                    } catch (InterruptedException ex) {
                        break;
                    }
                }
            }
        });
        timerThread.start();
    }
    /**
     * Disables JavaScript and clears the page state before destroy; nulling the field makes later
     * calls do nothing, as when onDestroy calls this.
     */
    public void destroyWebView() {
        if (webView != null) {
            Log.d("del bidwe","asv");
            webView.getSettings().setJavaScriptEnabled(false);
            webView.stopLoading();
            webView.clearFormData();
            webView.clearHistory();
            webView.clearMatches();
            webView.clearSslPreferences();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }
    /**
     * Leaderboard view only: TYPE 0 and request code 10, a code onActivityResult passes straight
     * to super.
     */
    void openRankActivity(String gid, String ver, int stage, int rank, String nickname, String extraKey, String extraValue) {
        Intent intent = new Intent(this,RankActivity.class);

        intent.putExtra("TYPE",0);
        intent.putExtra("GID",gid);
        intent.putExtra("VER",ver);
        intent.putExtra("TID",stage);
        intent.putExtra("UID",rank);
        intent.putExtra("NICK",nickname);
        intent.putExtra("IP","scores.example");
        intent.putExtra("PORT",8081);
        intent.putExtra("ORT",1);
        if(extraKey != null)
            intent.putExtra(extraKey,extraValue);
        startActivityForResult (intent,10);
    }


    public void initGameView() {
        // country is first set inside this method, so a non-null value means this GameView was
        // handed over by an earlier MainGame: it keeps its screen and is only laid out here.
        if(gameView.country == null) gameView.initScreen(display);

        // Height kept free for the banner: on a 1920px display at density 3, 150px is reserved and
        // the game area gets 1770px.
        int adAreaHeight = dpToPx(MainGame.this,50); // banner size

        try {
            // Setting country here marks the GameView as set up, so a later instance that receives
            // it skips initScreen.
            this.gameView.country  = this.getResources().getConfiguration().locale.
                    getISO3Country();
            gameContainer.addView(this.gameView);
            try {

                // The container is added with an explicit size, and the GameView is told the same
                // size so its drawing matches the layout.
                this.rootLayout.addView(gameContainer,
                        display.getWidth(),
                        display.getHeight()-adAreaHeight);
                this.gameView.setViewSize(
                        display.getWidth(),
                        display.getHeight()-adAreaHeight);
            } catch(Exception e) {
                Log.e(null,e+" create error");
            }
        } catch (Exception ex) {
            Logger.getLogger(this.toString()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Hands the URL to whichever activity handles ACTION_VIEW; the ad-version dialog's update
     * button calls this with gameView.footer.
     */
    void openUrl(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
    /**
     * Called from the timer thread, so the view change is posted to the UI thread.
     */
    void showAd() {
        if(rootLayout.indexOfChild(adView) == -1) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    rootLayout.addView(adView); // google
                }
            });
        }

    }
    /**
     * Returns the display captured in onCreate rather than the framework's lookup.
     */
    @Override
    public Display getDisplay() {
        return display;
    }
    void hideAd() {
        if(rootLayout.indexOfChild(adView) != -1) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    rootLayout.removeView(adView); // google
                }
            });
        }
    }

    // show and load ad content
    void loadAdContent(String url,String adjson) {
            // google ad mob
            int adAreaHeight = dpToPx(this,50); // banner size
            // A null URL selects the AdMob banner; any other URL loads that page into a WebView
            // 50dp high.
            if(url == null) {
                adShowMs = adHideMs = 0;
                // An existing banner is detached and destroyed before a replacement is made.
                if(adView != null) {
                    if(rootLayout.indexOfChild(adView) != -1) {
                        rootLayout.removeView(adView); // google
                    }
                    adView.destroy();
                    adView = null;
                }
                String adUnitID = AdConfig.instance.getAdUnitId();
                adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(adUnitID);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.setAdListener(new GameAdListener());
                FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
                adView.setLayoutParams(params);

                // Appended after gameContainer, so in the vertical layout the banner sits below
                // the game.
                rootLayout.addView(adView); // google
                adView.requestFocus();
                adView.loadAd(adRequest);
                if(adShowMs > 0)
                    startTimer();
            } else {
                // JavaScript is enabled here; destroyWebView turns it off again before destroying
                // the view.
                this.webView = new WebView(this);
                this.webView.getSettings().setJavaScriptEnabled(true);
                this.webView.loadUrl(url);
                this.rootLayout.addView(this.webView, display.getWidth(),adAreaHeight);
            }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results skip everything, including the super call.
        if (resultCode != RESULT_OK) {
            return;
        }
        if(requestCode == 11) {
            // Code 11 is the score submission: the nickname and UID returned by RankActivity are
            // stored on rankings and written through open, save, close. Then the leaderboard opens
            // for the returned TID, defaulting to 0.
            this.gameView.rankings.playerName = data.getStringExtra("NICK");
            this.gameView.rankings.selectedRank = data.getIntExtra("UID",-1);
            GameView.rankDb.open();
            GameView.rankDb.save(this.gameView.rankings);
            GameView.rankDb.close();
            int t = data.getIntExtra("TID",0);
            openRankActivity(gameView.appName,  gameView.appVersion, t, this.gameView.rankings.selectedRank, this.gameView.rankings.playerName, "BGID","2131230873");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(lifecycleState != 0) {
            System.out.println("add new activity" + lifecycleState);
            this.finish();
            return;
        }
        new AdConfig();
        // Kept for the size calculations in initGameView and loadAdContent and returned by
        // getDisplay.
        this.display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
            getDefaultDisplay();
        rootLayout = new LinearLayout(this);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            0.0f); rootLayout.setLayoutParams(params);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        gameContainer = new FrameLayout(this);
        FrameLayout.LayoutParams paramsFl =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT, 0); gameContainer.setLayoutParams(paramsFl);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(rootLayout);
        // Must run before the null check below, which decides whether a new GameView is built or a
        // retained one reused.
        restoreWorker();
        this.lifecycleState = 0;

        inflater = (LayoutInflater) getApplicationContext().getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
        MobileAds.initialize(this,
                    new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus status) {
                        }
                    });
        if(gameView == null) {
            Log.d(null, "create canvas");
            // A new GameView gets the application context and this activity, plus the orientation
            // sensor registered on resume.
            this.gameView = new GameView(getApplicationContext(), null, this);
            this.gameView.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            this.gameView.orientationSensor = this.gameView.sensorManager.getDefaultSensor(
                    Sensor.TYPE_ORIENTATION);
            this.gameView.initialized = false;
            this.initGameView();

        } else {
            // A retained GameView still points at the old activity, so its context and game are
            // rebound before it is laid out again.
            this.gameView.context = this.getApplicationContext();
            this.gameView.game = this;
            this.initGameView();
            Log.d(null, "rest canvas");
        }
        this.lifecycleState = 0;
        Log.d(TAG,"start on create" + GameView.renderThread);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    public static final int DLG_PAUSE = 0;
    public static final int DLG_ERROR = 1;
    public static final int DLG_VERSION = 2;
    public static final int DLG_ADVERSION = 9;
    public static final int DLG_AD_ACTIVITY = 10;
    public static final int DLG_RANK = 100;
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case DLG_VERSION:
            builder.setTitle(gameView.title).
                setMessage(gameView.subtitle);
            builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                    // Dialog buttons talk to the game through input slot 5: held
                                    // is set and a code goes in buttonId. OK here and in the error
                                    // and ad dialogs sets 11002, and the pause dialog sets 1000
                                    // for yes and 1001 for no.
                                    KeyState sl = MainGame.this.gameView.inputState;
                                    KeyState.KeySlot k = sl.slots[5];
                                    k.held =true;
                                    k.buttonId = 11002;
                                        dialog.dismiss();
                                    }
                                });
                // Not cancelable, so the only way out is the button, which always writes its code
                // to slot 5.
                builder.setCancelable(false);
                break;
        case DLG_ERROR:
                builder.setTitle(gameView.title).
                    setMessage(gameView.subtitle);
                
                builder.setPositiveButton("OK",
                                        new DialogInterface.
                                        OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        KeyState sl = MainGame.this.gameView.inputState;
                        KeyState.KeySlot k = sl.slots[5];
                        k.held =true;
                        k.buttonId = 11002;
                        dialog.dismiss();
                    }
                });
                break;
        case DLG_PAUSE:
                builder.setTitle("PAUSE").
                    setMessage(R.string.waterfallaction_pause_info);
                builder.setPositiveButton(R.string.waterfallaction_yes,
                                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        KeyState sl = MainGame.this.gameView.inputState;
                        KeyState.KeySlot k = sl.slots[5];
                        k.held =true;
                        k.buttonId = 1000;
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.waterfallaction_no,
                                            new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        KeyState sl = MainGame.this.gameView.inputState;
                        KeyState.KeySlot k = sl.slots[5];
                        k.held =true;
                        k.buttonId = 1001;
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                break;
        case DLG_RANK:
            builder.setTitle(R.string.waterfallaction_pause_info).
                setMessage(R.string.waterfallaction_pause_info);

            break;
        case DLG_ADVERSION:
                builder.setTitle(gameView.title).
                    setMessage(gameView.subtitle);

                builder.setPositiveButton(R.string.waterfallaction_update,
                                            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int id) {
                    // footer holds the URL for the update button.
                    openUrl(gameView.footer);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.waterfallaction_no,
                                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                break;
        // Besides writing OK to slot 5, this dialog stops the scene and finishes the activity.
        case DLG_AD_ACTIVITY:
        builder.setTitle(gameView.title).
            setMessage(gameView.subtitle);
        builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                KeyState sl = MainGame.this.gameView.inputState;
                                KeyState.KeySlot k = sl.slots[5];
                                k.held =true;
                                k.buttonId = 11002;
                                dialog.dismiss();
                                RenderThread renderThread = GameView.renderThread;
                                if(renderThread != null)
                                    renderThread.stopScene(0,0,0,0);
                                MainGame.this.finish();
                            }
                        });
            builder.setCancelable(false);
            break;

        }
        return builder.create();
    }
    class GameAdListener extends AdListener {
        int counter = 0;
        @Override
        public void onAdClosed() {
        }
        @Override
        public void onAdLoaded() {
            // Removing and re-adding moves the banner to the end of rootLayout after each load.
            rootLayout.removeView(adView);
            rootLayout.addView(adView);
        }
        @Override
        public void onAdOpened() {
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.lifecycleState = -1;
        destroyWebView();
        Log.d(null, " create destroy in");
        if(this.rootLayout != null) {
            GameView gv = this.gameView;
            gv.sensorManager.unregisterListener(gv);

            // A GameView handed to the next MainGame by a configuration change lives on.
            if(this.isFinishing()) this.gameView.destroy();
            this.rootLayout.removeAllViews();
            this.rootLayout.destroyDrawingCache();
            this.rootLayout = null;
        }
        if(gameContainer != null) {
            gameContainer.removeAllViews();

        }
        gameContainer = null;
        inflater = null;

        System.gc();
        this.lifecycleState = 0;
        finish();

    }
        //android default back key listener

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled only while a scene exists. The first press shows a long toast and sets
        // exitPending. A press while the toast is still showing stops the scene and finishes.
        if (gameView.scene != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // back key
                if(exitPending) {
                    if(exitToast != null) {
                        // Below API 30 the toast's view reports whether it is still shown. Once it
                        // is hidden the state clears, and this press falls through and counts as a
                        // new first press.
                        if(Build.VERSION.SDK_INT < 30) {
                            View tm = exitToast.getView();
                            if(tm != null && !tm.isShown()) {
                                exitToast = null;
                                exitPending = false;
                            }
                        }
                        if(exitPending == true) {
                            RenderThread renderThread = GameView.renderThread;
                            if(renderThread != null)
                                renderThread.stopScene(0,0,0,0);
                            finish();
                        }
                    }
                }
                if(exitPending == false) {
                    if(exitToast == null) {
                        exitToast = Toast.makeText(this, R.string.waterfallaction_exit_info, Toast.LENGTH_LONG);
                        // From API 30 a text toast returns no view, so a callback clears the state
                        // when the toast hides.
                        if(Build.VERSION.SDK_INT >= 30)
                            exitToast.addCallback(new Toast.Callback() {
                                @Override
                                public void onToastHidden() {
                                    super.onToastHidden();
                                    exitToast = null;
                                    exitPending = false;
                                }
                                @Override
                                public void onToastShown() {
                                    super.onToastShown();
                                }

                            });
                    }
                    exitToast.show();
                    exitPending = true;
                }

                return false;
            }


        }
        return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sensor updates and the scene stop while paused; lifecycleState 1 marks the pause.
        this.lifecycleState = 1;
        GameView gv = this.gameView;
        gv.sensorManager.unregisterListener(gv);
        RenderThread renderThread = GameView.renderThread;
        if(renderThread != null)
            renderThread.pauseScene(0,0,0,0);
        Log.d(null, " create pause in");
   }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(null, " create restart in");
    }
    @Override
    protected void onRestoreInstanceState(Bundle instate) {
        super.onRestoreInstanceState(instate);
        Log.d(null, " create rest in");
    this.lifecycleState = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameView gv = this.gameView;
        // Sensor updates are registered on every resume and unregistered on every pause.
        gv.sensorManager.registerListener(gv,
                                          gv.orientationSensor,
                                          SensorManager.SENSOR_DELAY_GAME);

        RenderThread renderThread = GameView.renderThread;
        if(renderThread != null)
            renderThread.resumeScene(0,0,0,0);
        // Re-measures the GameView after returning to the foreground.
        this.gameView.requestLayout();
        Log.d(null, " create resume in");
        this.lifecycleState = 0;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        Log.d(null, " onRetainNonConfigurationInstance in");
        HashMap st=new HashMap();
        st.put("worker",this.gameView);
        Log.d(null, "worker save " + GameView.renderThread);
        this.lifecycleState = 3;
        return st;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(null, " create save in");
        RenderThread renderThread = GameView.renderThread;
        if(renderThread != null)
            renderThread.pauseScene(0,0,0,0);
	this.lifecycleState = 1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(null, " create start in");

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(null, " create stop in");
    }
    public LayoutInflater inflater;
    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        // Kept in a static so code without a MainGame reference can check focus.
        hasFocus = z;
    }
}
