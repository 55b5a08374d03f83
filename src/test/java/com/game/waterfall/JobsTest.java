package com.game.waterfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** One test a job, each starting MainGame as Play does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h850dp-mdpi", shadows = Play.ScreenSurfaceView.class)
public class JobsTest {

    final Play play = new Play();

    @After
    public void stop() throws Exception {
        play.stop();
    }

    static Ranking saved() {
        Ranking ranking = new Ranking();
        GameView.rankDb.open();
        long rows = GameView.rankDb.load(ranking);
        GameView.rankDb.close();
        assertEquals(1, rows);
        return ranking;
    }

    @Test
    public void startShowsTheTitleWithBannerAndSavesDefaultRankings() {
        MainGame game = play.start();
        assertSame(game.adContainer, game.gameView.getParent());
        assertEquals(480, game.gameView.viewWidth);
        assertEquals(800, game.gameView.viewHeight);
        Ranking ranking = saved();
        assertEquals(1, ranking.rankMax);
        assertEquals("1.0", ranking.dateStamp);
        Play.idle(2500);
        LogoScene logo = (LogoScene) game.gameView.scene;
        assertEquals(LogoScene.LogoPhase.LOGO_TITLE, logo.phase2);
        assertTrue(game.rootLayout.indexOfChild(game.adView) > 0);
    }
}
