/*
 * Checks the rules of scenes, sprites and the stage by calling their methods directly on the
 * GameView of a set-up MainGame. Input is set through the KeySlot array of inputState. Stage tests
 * fix the frame time and replace the static GameView.timedRandom where a pick must be known, and
 * the @After puts a new Random back.
 */
package com.game.waterfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.game.waterfall.WaterfallScene.SceneState;
import com.game.waterfall.WaterfallScene.Sprite;

import game.core.DrawState;
import game.core.InputEvent;
import game.core.KeyState.KeySlot;
import game.core.Texture;
import game.screen.TitleState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules of scenes, sprites and the stage, on a MainGame that has no surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

    GameView view;
    /**
     * The view's own slots, shared with every scene built on it.
     */
    KeySlot[] slots;

    @Before
    public void start() {
        // setup runs MainGame through its lifecycle; no surface is created.
        view = Robolectric.buildActivity(MainGame.class).setup().get().gameView;
        slots = view.inputState.slots;
    }

    @After
    public void restoreRandom() {
        // timedRandom is static, so a replacement would otherwise leak into later tests.
        GameView.timedRandom = new Random();
    }

    @Test
    public void processEventsMapsTouchesAndKeysToSlots() {
        Scene scene = new TitleState(view, null);
        // A move before any press leaves slot 1 unheld.
        scene.addEvent(new InputEvent(InputEvent.EventType.TOUCH, MotionEvent.ACTION_MOVE, 1, 1));
        // A key down is held in slot 7, with its code in x.
        scene.addEvent(new InputEvent(InputEvent.EventType.KEY, KeyEvent.ACTION_DOWN, 21, 21));
        scene.processEvents();
        assertFalse(slots[1].held); // no drag before a press
        assertTrue(slots[7].held);
        assertEquals(21, slots[7].x);
        // Touch down, move and up fill slots 0, 1 and 2 with their coordinates, and the key up
        // goes to slot 8. After the up, slot 1 is no longer held and slot 2 is.
        scene.addEvent(new InputEvent(InputEvent.EventType.TOUCH, MotionEvent.ACTION_DOWN, 10, 20));
        scene.addEvent(new InputEvent(InputEvent.EventType.TOUCH, MotionEvent.ACTION_MOVE, 30, 40));
        scene.addEvent(new InputEvent(InputEvent.EventType.TOUCH, MotionEvent.ACTION_UP, 50, 60));
        scene.addEvent(new InputEvent(InputEvent.EventType.KEY, KeyEvent.ACTION_UP, 21, 21));
        scene.processEvents();
        assertTrue(slots[0].held);
        assertEquals(Arrays.asList(10, 20, 30, 40, 50, 60), Arrays.asList(slots[0].x,
                slots[0].y, slots[1].x, slots[1].y, slots[2].x, slots[2].y));
        assertFalse(slots[1].held);
        assertTrue(slots[2].held);
        assertFalse(slots[7].held);
        assertTrue(slots[8].held);
        // processEvents drains the event list.
        assertTrue(scene.events.isEmpty());
    }

    @Test
    public void handleTouchHitsInclusiveEdgesWhileNoSpriteHoldsTheTouch() {
        Scene scene = new TitleState(view, null);
        DrawState button = new DrawState();
        // The button sits at 100,200 and is 40 by 30. Both edges count, so 140,230 and 100,200 hit
        // and 141,230 misses.
        button.setup(0, 100, 200, 40, 30, 0, null);
        slots[0].x = 140;
        slots[0].y = 230;
        assertFalse(scene.handleTouch(button)); // not pressed
        slots[0].held = true;
        // A hit sets spriteManager.ready and frame 10. While ready stays set, further touches are
        // refused.
        assertTrue(scene.handleTouch(button));
        assertTrue(view.spriteManager.ready);
        assertEquals(10, button.frame);
        assertFalse(scene.handleTouch(button)); // held by a sprite
        view.spriteManager.ready = false;
        slots[0].x = 141;
        assertFalse(scene.handleTouch(button));
        slots[0].x = 100;
        slots[0].y = 200;
        assertTrue(scene.handleTouch(button));
    }

    Texture texture() {
        return new Texture(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void aTouchedSpriteCountsTenFramesThenCallsOnTouchAndShowsItsParent() {
        new TitleState(view, null);
        Texture image = texture();
        Texture pressed = texture();
        // A sprite in slot 3 with an image and a pressed texture, touched at 105,105.
        view.spriteManager.createSprite(3, image, pressed, 100, 100, 0, 0, 0);
        slots[0].held = true;
        slots[0].x = 105;
        slots[0].y = 105;
        // For nine draws the pressed texture shows and slot 5 stays empty.
        for (int frame = 1; frame < 10; frame++) {
            view.spriteManager.drawSprite(view.frontBuffer, 3);
            assertSame(pressed, view.spriteManager.sprites[3].animation);
            assertFalse(slots[5].held);
        }
        // The tenth draw puts held and buttonId 3 into slot 5, clears slot 0 and restores the
        // image.
        view.spriteManager.drawSprite(view.frontBuffer, 3);
        assertTrue(slots[5].held);
        assertEquals(3, slots[5].buttonId);
        assertFalse(slots[0].held);
        assertSame(image, view.spriteManager.sprites[3].animation);
    }

    @Test
    public void clearSpriteReleasesOnlyTexturesItBuilt() {
        Texture given = texture();
        view.spriteManager.createSprite(6, given, null, 0, 0, 0, 0, 0);
        // A text sprite builds its own texture; building a second text sprite in slot 5 recycles
        // the first one's bitmap.
        view.spriteManager.createTextSprite(view, 5, "HI", 20, 0xffffffff, 0xff000000, 50, 50, 0);
        Texture built = view.spriteManager.sprites[5].animation;
        view.spriteManager.createTextSprite(view, 5, "HO", 20, 0xffffffff, 0xff000000, 50, 50, 0);
        assertNull(built.bitmap); // the text it replaces
        built = view.spriteManager.sprites[5].animation;
        assertNotNull(built.bitmap);
        // clearSprite releases a built texture but leaves a given texture's bitmap alive, while
        // still nulling the slot's animation.
        view.spriteManager.clearSprite(5);
        view.spriteManager.clearSprite(6);
        assertNull(built.bitmap);
        assertFalse(given.bitmap.isRecycled());
        assertNull(view.spriteManager.sprites[6].animation);
    }

    WaterfallScene stage(int level) {
        // The frame time is fixed at 33 ms before the stage is built, so timers fall by 33 each
        // frame; hit relies on 1000 - 33.
        RenderThread.frameMillis = 33;
        WaterfallScene stage = new WaterfallScene(view, null);
        stage.level = level;
        stage.resetStage();
        return stage;
    }

    @Test
    public void spawnEnemyPicksByWeight() {
        WaterfallScene stage = stage(1);
        Iterator<Integer> picks = Arrays.asList(0, 10, 11, 55, 121).iterator();
        GameView.timedRandom = new Random() {
            @Override
            public int nextInt(int bound) {
                // Only the draw over the weight sum of 122 is scripted; other draws stay random.
                return bound == 122 ? picks.next() : super.nextInt(bound);
            }
        };
        // Picks 0 and 10 both land on frame 0, 11 on frame 2, 55 on frame 7 and 121, the last
        // value, on frame 10. Each spawn starts 40 pixels below the screen and resets the cooldown
        // to level 1's interval of 1500.
        for (int frame : new int[] {0, 0, 2, 7, 10}) {
            ArrayList<Sprite> before = new ArrayList<>(stage.activeSprites);
            stage.spawnCooldown = 0;
            stage.spawnEnemy();
            stage.activeSprites.removeAll(before);
            assertEquals(1, stage.activeSprites.size());
            assertEquals(frame, stage.activeSprites.get(0).frameIndex);
            assertEquals(GameView.screenHeight + 40, stage.activeSprites.get(0).posY, 0);
        }
        assertEquals(1500, stage.spawnCooldown);
    }

    void hit(WaterfallScene stage, Sprite template, int item) throws Exception {
        // A copy of the template, given frame item when item is above 0, is placed on the player
        // with no speed. One render both registers the hit and draws it.
        Sprite sprite = template.copy();
        if (item > 0) {
            sprite.setFrame(item);
        }
        sprite.setPosition((int) stage.player.posX, (int) stage.player.posY);
        sprite.dx = 0;
        sprite.dy = 0;
        stage.activeSprites.add(sprite);
        stage.render();
        assertEquals(1000 - 33, sprite.flashTimer); // hit, then drawn once
    }

    @Test
    public void itemsChangeSizeAndLivesAndTheBoostTurnsHazardsIntoPoints() throws Exception {
        WaterfallScene stage = stage(1);
        stage.state = SceneState.GAME_MAIN;
        // Item 13 sets the target scale to 0.6, and item 14 sets it to 0.8.
        hit(stage, stage.sprite7, 13);
        assertEquals(0.6f, stage.player.targetScale, 0.001);
        hit(stage, stage.sprite7, 14);
        assertEquals(0.8f, stage.player.targetScale, 0.001);
        // pickup1 takes lives from 110 to 60 and starts a 400 ms blink. Item 15 adds 55, and
        // sprite1 adds 5 lives and 50 points.
        hit(stage, stage.pickup1, 0);
        assertEquals(60, stage.lives);
        assertEquals(400, stage.player.blinkTimer);
        hit(stage, stage.sprite7, 15);
        assertEquals(115, stage.lives);
        hit(stage, stage.sprite1, 0);
        assertEquals(120, stage.lives);
        assertEquals(50, stage.score);
        // Item 16 sets scale 1.5 with a boost of over 9 seconds. During the boost, item 13 no
        // longer shrinks the player, and pickup2 costs no lives but adds 10 points.
        hit(stage, stage.sprite7, 16);
        assertEquals(1.5f, stage.player.targetScale, 0);
        assertTrue(stage.player.boostTimer > 9000);
        hit(stage, stage.sprite7, 13);
        assertEquals(1.5f, stage.player.targetScale, 0);
        hit(stage, stage.pickup2, 0);
        assertEquals(120, stage.lives);
        assertEquals(60, stage.score);
    }

    @Test
    public void livesAndScoreAreClamped() {
        WaterfallScene stage = stage(1);
        // Lives are held between 0 and 300, and the score between 0 and 999999.
        stage.addLives(500);
        assertEquals(300, stage.lives);
        stage.addLives(-1000);
        assertEquals(0, stage.lives);
        stage.addScore(2000000);
        assertEquals(999999, stage.score);
        stage.addScore(-5000000);
        assertEquals(0, stage.score);
    }

    @Test
    public void resetStageSetsGoalAndSpawnIntervalByLevel() {
        // Each case is level, goal and interval. The goal grows by 20000 a level from 80000, so
        // level 9 gives 240000. The interval falls to a floor of 500, reached by level 30. Lives
        // 110 and weight sum 122 don't depend on the level.
        int[][] cases = {{1, 80000, 1500}, {9, 240000, 1200}, {30, 660000, 500}, {45, 960000, 500}};
        for (int[] c : cases) {
            WaterfallScene stage = stage(c[0]);
            assertEquals(c[1], stage.goalDistance);
            assertEquals(c[2], stage.spawnInterval);
            assertEquals(110, stage.lives);
            assertEquals(122, stage.spawnWeightSum);
        }
    }

    @Test
    public void playerHitTestScalesWithSize() {
        WaterfallScene.Player player = stage(1).player;
        player.setPosition(200, 300);
        // At the default scale of 0.8, the reach sideways is 24 for the player plus 20 for the
        // other box, so 244 hits and 245 misses; the existing comments give the vertical reach of
        // 52.
        assertTrue(player.hitTest(244, 300, 40, 40)); // 60 * 0.8 / 2 + 20
        assertFalse(player.hitTest(245, 300, 40, 40));
        assertTrue(player.hitTest(200, 352, 40, 40)); // 80 * 0.8 / 2 + 20
        assertFalse(player.hitTest(200, 353, 40, 40));
        // At scale 1.5 the sideways reach grows to 45 + 20 = 65.
        player.scale = 1.5f;
        assertTrue(player.hitTest(265, 300, 40, 40));
        assertFalse(player.hitTest(266, 300, 40, 40));
    }
}
