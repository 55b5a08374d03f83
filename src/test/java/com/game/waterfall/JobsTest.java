/*
 * Drives the whole game through Play. Each test starts MainGame, injects taps, keys and tilts at
 * screen coordinates, and waits on scene fields polled between runs of the main looper. It then
 * checks scene state, pixels of the Screen bitmap, started intents and the ranking stored through
 * GameView.rankDb. The helpers title and stage bring the game to the title menu or to a running
 * stage. Writes to state that the render thread reads are made while holding the holder's monitor.
 */
package com.game.waterfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.game.waterfall.WaterfallScene.SceneState;

import game.screen.TitleState;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job, each starting MainGame as Play does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h850dp-mdpi", shadows = Play.ScreenSurfaceView.class)
public class JobsTest {

    /**
     * One Play holds the activity controller and the input methods; its stop runs after every
     * test.
     */
    final Play play = new Play();
    MainGame game;

    /**
     * Stops the render thread, then destroys MainGame, so the next test starts a fresh activity.
     */
    @After
    public void stop() throws Exception {
        play.stop();
    }

    /**
     * Rechecks the condition after each run of the main looper of about 20 ms, and fails the test
     * once 15 seconds pass without it holding.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Play.idle(20);
        }
    }

    /**
     * Reads the ranking from the shared GameView.rankDb. Exactly one loaded row is required,
     * because load gives 0 when the stored row can't be read as a ranking, as RankingTest shows.
     */
    static Ranking saved() {
        Ranking ranking = new Ranking();
        GameView.rankDb.open();
        long rows = GameView.rankDb.load(ranking);
        GameView.rankDb.close();
        assertEquals(1, rows);
        return ranking;
    }

    LogoScene title() {
        game = play.start();
        // The render thread moves the logo through its phases, so the wait is on the title phase
        // rather than on a fixed time.
        waitFor(() -> ((LogoScene) game.gameView.scene).logoPhase == LogoScene.LogoPhase.LOGO_TITLE);
        Play.idle(1200); // the menu slides in
        return (LogoScene) game.gameView.scene;
    }

    WaterfallScene stage() {
        title();
        // Key code 8 on the title opens the stage. The wait then lasts until the stage's ready
        // flag has cleared, and only after that is Enter pressed.
        play.key(8);
        waitFor(() -> game.gameView.scene instanceof WaterfallScene
                && !((WaterfallScene) game.gameView.scene).ready);
        WaterfallScene stage = (WaterfallScene) game.gameView.scene;
        // Enter starts play, and the state goes on to GAME_MAIN.
        play.key(KeyEvent.KEYCODE_ENTER);
        waitFor(() -> stage.state == SceneState.GAME_MAIN);
        return stage;
    }

    int startedType() {
        // getNextStartedActivity takes the most recent started intent off the stack, so each call
        // reads an earlier one. -1 means that intent had no TYPE extra.
        return shadowOf(game).getNextStartedActivity().getIntExtra("TYPE", -1);
    }

    @Test
    public void startShowsTheTitleWithBannerAndSavesDefaultRankings() {
        LogoScene logo = title();
        assertSame(game.gameContainer, game.gameView.getParent());
        // The game view is 480 by 800 on a w480dp-h850dp mdpi screen.
        assertEquals(480, game.gameView.viewWidth);
        assertEquals(800, game.gameView.viewHeight);
        // An index above 0 means the banner sits after at least one other child of the root
        // layout.
        assertTrue(game.rootLayout.indexOfChild(game.adView) > 0);
        // A first start saves rankMax 1; the quality test shows that a tap on the icon turns it to
        // 0.
        assertEquals(1, saved().rankMax);
        assertTrue(game.gameView.spriteManager.sprites[0].visible);
    }

    @Test
    public void startTouchOpensTheStageWhichStartsOnATouch() {
        title();
        // The touch at 240,570 opens the stage. Each tap is a down, 60 ms of idling, then an up.
        play.tap(240, 570);
        waitFor(() -> game.gameView.scene instanceof WaterfallScene);
        WaterfallScene stage = (WaterfallScene) game.gameView.scene;
        // The stage is still in GAME_INIT when it first replaces the title.
        assertEquals(SceneState.GAME_INIT, stage.state);
        waitFor(() -> !stage.ready);
        // A touch after the ready flag clears moves the stage through GAME_TITLE to GAME_MAIN, at
        // level 1.
        play.tap(240, 400);
        waitFor(() -> stage.state == SceneState.GAME_TITLE);
        waitFor(() -> stage.state == SceneState.GAME_MAIN);
        assertEquals(1, stage.level);
    }

    @Test
    public void playSpawnsAndSteersWithTiltAndDpad() {
        WaterfallScene stage = stage();
        // A -70 degree tilt pushes the player to the right edge, where posX stops at the screen
        // width minus half the player width.
        play.tilt(-70);
        waitFor(() -> stage.player.posX == GameView.screenWidth - stage.player.width / 2);
        play.tilt(0);
        // With the tilt back at 0, D-pad left moves the player off that edge within 200 ms, while
        // distance and the number of active sprites keep growing.
        play.key(KeyEvent.KEYCODE_DPAD_LEFT);
        Play.idle(200);
        assertTrue(stage.player.posX < GameView.screenWidth - stage.player.width / 2);
        assertTrue(stage.distance > 0);
        assertTrue(stage.activeSprites.size() > 3);
    }

    @Test
    public void pauseDialogResumesOnNoAndQuitsWithTheRankOnYes() {
        WaterfallScene stage = stage();
        // The touch at 20,20 pauses the stage and brings up the dialog.
        play.tap(20, 20);
        waitFor(() -> stage.state == SceneState.GAME_PAUSE);
        // The idle lets the dialog appear before button looks for the latest one.
        Play.idle(100);
        // No resumes play.
        play.button(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> stage.state == SceneState.GAME_MAIN);
        // The score is set while running, so quitting through Yes stores 500 under the level name
        // LV1 as the top entry.
        stage.score = 500;
        play.tap(20, 20);
        waitFor(() -> stage.state == SceneState.GAME_PAUSE);
        Play.idle(100);
        play.button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> game.gameView.scene instanceof LogoScene);
        assertEquals("LV1", saved().entries.get(0).name);
        assertEquals(500, saved().entries.get(0).score);
    }

    @Test
    public void levelClearShowsResultAndATouchStartsTheNextLevel() {
        WaterfallScene stage = stage();
        // The writes are made while holding the holder's monitor, so no frame of the render thread
        // runs during them.
        synchronized (game.gameView.holder) {
            // Reaching goalDistance clears the level, which shows the result in GAME_CLEAR2 and
            // clears the ready flag.
            stage.distance = stage.goalDistance;
        }
        waitFor(() -> stage.state == SceneState.GAME_CLEAR2 && !stage.ready);
        // The carried total is the score plus ten per life plus 100. For example, 40 points and
        // 110 lives give 40 + 1100 + 100 = 1240. The next level stores it in rankings.flags, with
        // version 2.
        int total = stage.score + stage.lives * 10 + 100;
        play.tap(240, 400);
        waitFor(() -> stage.state == SceneState.GAME_START);
        assertEquals(2, stage.level);
        assertEquals(2, game.gameView.rankings.version);
        assertEquals(total, game.gameView.rankings.flags);
    }

    @Test
    public void gameOverHandsTheScoreToRankActivityAndOpensTheRankView() {
        WaterfallScene stage = stage();
        synchronized (game.gameView.holder) {
            // Zero lives ends the game with 300 points, on the same GAME_CLEAR2 result screen.
            stage.score = 300;
            stage.lives = 0;
        }
        waitFor(() -> stage.state == SceneState.GAME_CLEAR2 && !stage.ready);
        play.tap(240, 400);
        waitFor(() -> game.gameView.scene instanceof LogoScene);
        // answer runs each RankActivity that MainGame started for a result and hands its answer
        // back before the started intents are read.
        play.answer();
        assertEquals(0, startedType()); // the most recent first
        assertEquals(1, startedType());
        Ranking ranking = saved();
        assertEquals(300, ranking.entries.get(0).score);
        assertEquals(1, ranking.version);
        assertEquals(-1, ranking.selectedRank);
    }

    @Test
    public void rankShowsTheListAndATouchReturns() {
        LogoScene logo = title();
        // The touch at 240,650 opens the rank view, which MainGame starts for a result with
        // request code 10 and TYPE 0.
        play.tap(240, 650);
        waitFor(() -> logo.logoPhase == LogoScene.LogoPhase.LOGO_RANK);
        // The render thread sets the phase just before it starts the rank view.
        waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        assertEquals(10, shadowOf(game).getNextStartedActivityForResult().requestCode);
        assertEquals(0, startedType());
        // A touch in the rank phase returns to the title, and key code 9 opens the rank phase
        // again.
        play.tap(240, 400);
        waitFor(() -> logo.logoPhase == LogoScene.LogoPhase.LOGO_TITLE);
        play.key(9);
        waitFor(() -> logo.logoPhase == LogoScene.LogoPhase.LOGO_RANK);
    }

    @Test
    public void qualityIconSwapsAndTheChoiceIsShownAtTheNextStart() throws Exception {
        title();
        // The holder is the Screen that Play's shadow hands out, so the drawn frame can be read
        // pixel by pixel.
        Play.Screen screen = (Play.Screen) game.gameView.holder;
        // The pixel at 10,790 lies in the quality icon, and its colour tells which icon is drawn.
        assertEquals(0xff5a5a5a, screen.bitmap.getPixel(10, 790)); // LOW
        // A tap on the icon sets rankMax to 0 and saves it.
        play.tap(50, 770);
        waitFor(() -> game.gameView.rankings.rankMax == 0);
        Play.idle(200);
        assertEquals(0xff1e8c3a, screen.bitmap.getPixel(10, 790)); // HIGH
        assertEquals(0, saved().rankMax);
        // stop ends this MainGame, so that title() starts a new one, which draws the saved choice;
        // key code 10 then sets rankMax back to 1.
        play.stop();
        title();
        screen = (Play.Screen) game.gameView.holder;
        assertEquals(0xff1e8c3a, screen.bitmap.getPixel(10, 790));
        play.key(10);
        Play.idle(200);
        assertEquals(1, saved().rankMax);
    }

    @Test
    public void exitFinishes() {
        title();
        // The touch at 240,730 is the exit item. isFinishing turns true once MainGame calls
        // finish.
        play.tap(240, 730);
        waitFor(game::isFinishing);
    }

    @Test
    public void backShowsTheToastThenFinishes() {
        title();
        // back calls onKeyDown directly. The first press only shows a toast; the second finishes
        // MainGame and stops the render thread.
        play.back();
        assertNotNull(ShadowToast.getLatestToast());
        assertFalse(game.isFinishing());
        play.back();
        assertTrue(game.isFinishing());
        assertFalse(GameView.renderThread.running);
    }

    @Test
    public void pausingMainGamePausesTheSceneAndResumingResumesIt() {
        WaterfallScene stage = stage();
        // pause runs onPause and onStop and destroys the surface; resume restarts MainGame and
        // creates the surface again.
        play.pause();
        assertTrue(stage.suspended);
        play.resume();
        assertFalse(stage.suspended);
        int distance = stage.distance;
        // A growing distance shows that the render thread runs again after resume.
        waitFor(() -> stage.distance > distance);
    }

    @Test
    public void configurationChangeHandsTheRunningViewToTheNewMainGame() {
        WaterfallScene stage = stage();
        MainGame old = game;
        GameView view = game.gameView;
        // rotate recreates MainGame. The same GameView, with its scene, moves into the new
        // activity's container, points back at the new activity and keeps advancing.
        play.rotate();
        game = play.game;
        assertNotSame(old, game);
        assertSame(view, game.gameView);
        assertSame(game, view.game);
        assertSame(game.gameContainer, view.getParent());
        assertSame(stage, view.scene);
        int distance = stage.distance;
        waitFor(() -> stage.distance > distance);
    }

    @Test
    public void infoScreenShowsTheSubtitleAndATouchFinishes() {
        title();
        // The subtitle is set before the info event, so the info screen has text to draw.
        game.gameView.subtitle = "Back soon";
        synchronized (game.gameView.holder) {
            GameView.renderThread.startEvent(RenderThread.EventType.EVT_INFO);
        }
        // The info event replaces the scene with a TitleState; the wait lasts until it reaches its
        // S_TITLE phase.
        waitFor(() -> ((TitleState) game.gameView.scene).state == TitleState.Phase.S_TITLE);
        Play.idle(100);
        // The pixel at 470,400 is checked against the colour the info screen draws there.
        assertEquals(0xff0000ff, ((Play.Screen) game.gameView.holder).bitmap.getPixel(470, 400));
        play.tap(240, 400);
        waitFor(game::isFinishing);
        // The test destroys MainGame itself and nulls controller, so the @After stop doesn't
        // destroy it a second time.
        play.controller.pause().stop().destroy();
        play.controller = null;
        assertFalse(game.gameView.active);
    }

    AlertDialog dialog(int id) {
        // showDialog builds the dialog, and the AlertDialog shadow returns the latest one so its
        // buttons can be pressed.
        game.showDialog(id);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void dialogsPutTheirButtonCodesInSlotFive() {
        game = play.start();
        game.gameView.title = "Notice";
        game.gameView.subtitle = "Text";
        game.gameView.footer = "https://studio.example/update";
        for (int id : new int[] {MainGame.DLG_VERSION, MainGame.DLG_ERROR}) {
            synchronized (game.gameView.holder) { // the title scene takes slot 5 at its next frame
                // buttonId is reset first, so the assert proves that the click wrote 11002.
                // idle(0) still runs one slice of the main looper.
                game.gameView.inputState.slots[5].buttonId = 0;
                dialog(id).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                Play.idle(0);
                assertTrue(game.gameView.inputState.slots[5].held);
                assertEquals(11002, game.gameView.inputState.slots[5].buttonId);
            }
        }
        // DLG_RANK is only checked to be showing.
        assertTrue(dialog(MainGame.DLG_RANK).isShowing());
        // The DLG_ADVERSION positive button opens an ACTION_VIEW intent on the footer text; the
        // DLG_AD_ACTIVITY one finishes MainGame and stops the render thread.
        dialog(MainGame.DLG_ADVERSION).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Play.idle(0);
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(game.gameView.footer, view.getDataString());
        dialog(MainGame.DLG_AD_ACTIVITY).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Play.idle(0);
        assertTrue(game.isFinishing());
        assertFalse(GameView.renderThread.running);
    }

    @Test
    public void bannerAndPageShowInTheStripAndTheTimerHidesAndShowsTheBanner() {
        game = play.start();
        Play.idle(500);
        assertTrue(game.rootLayout.indexOfChild(game.adView) > 0);
        // postAdContent puts a WebView into the root layout and loads the given address in it.
        game.gameView.postAdContent("https://studio.example/news", null);
        Play.idle(100);
        WebView page = game.webView;
        assertTrue(game.rootLayout.indexOfChild(page) > 0);
        assertEquals("https://studio.example/news", shadowOf(page).getLastLoadedUrl());
        // With show and hide times of 1000 ms, the timer removes the banner and adds it back well
        // within the 15 second wait.
        game.adShowMs = 1000;
        game.adHideMs = 1000;
        game.startTimer();
        waitFor(() -> game.rootLayout.indexOfChild(game.adView) == -1);
        waitFor(() -> game.rootLayout.indexOfChild(game.adView) != -1);
        game.timerThread.interrupt();
    }
}
