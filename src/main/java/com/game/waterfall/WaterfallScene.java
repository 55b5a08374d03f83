/*
 * Runs a game scene in which a player sprite, steered by tilt or keys, dodges and collects sprites
 * that mostly rise across a scrolling waterfall backdrop. Each call to render() advances one
 * frame. It steps a SceneState machine from GAME_INIT through GAME_START, GAME_TITLE, GAME_MAIN,
 * GAME_CLEAR and GAME_CLEAR2, using the shared timer and ready fields to time each fade, while the
 * suspended flag skips whole frames. During play, spawnEnemy clones weighted templates from
 * spawnPool into activeSprites; that list is kept sorted by zOrder and walked each frame to
 * update, hit-test against the player and draw. loadResources, run by the constructor, loads
 * textures, sheets and the saved level and score, and resetStage must run before any spawn because
 * it sets every template's behavior, speed and weight and the weight total. The level and score
 * are written to rankDb on release and when a failed run is confirmed.
 */
package com.game.waterfall;

import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import game.core.BitmapCanvas;
import game.core.DrawState;
import game.core.MathUtils;
import game.core.Pools;
import game.core.Texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * frontBuffer, backBuffer, view, ready and paused are used here without being declared, so they
 * come from Scene; ready serves the phases below as the flag that says a timed fade or animation
 * is still running.
 */
public class WaterfallScene extends Scene {

    /**
     * render() has a case for APP_INIT and every GAME_ state except GAME_END and GAME_MAX; for
     * those two it draws nothing and still returns true.
     */
    public enum SceneState {

        APP_INIT,
        GAME_INIT,
        GAME_START,
        GAME_TITLE,
        GAME_MAIN,
        GAME_CLEAR,
        GAME_CLEAR2,
        GAME_PAUSE,
        GAME_END,
        GAME_MAX
    }
    /* definitions */
    public SceneState state;
    /**
     * Holds the state that GAME_MAIN was in when the pause corner was touched; button 1001 in
     * GAME_PAUSE copies it back into state.
     */
    public SceneState previousState;
    Texture lifeImage;
    Texture treeImage;

    /**
     * RenderState handles filled in loadResources, each pairing a loaded sheet with a texture;
     * templates bound through setSprite share them rather than owning copies.
     */
    Pools.RenderState playerSprite;
    Pools.RenderState itemSprite;
    Pools.RenderState initSprite;
    Pools.RenderState waveSprite;
    Pools.RenderState endSprite;
    /**
     * Milliseconds left before spawnEnemy clones the next sprite; it counts down by frameMillis
     * and is reloaded from spawnInterval at each spawn.
     */
    int spawnCooldown;
    int spawnInterval;
    int score;
    /**
     * Counts milliseconds of GAME_MAIN play; the stage ends when it reaches goalDistance, and the
     * HUD shows the gap divided by 100 as meters.
     */
    int distance;
    int goalDistance;
    int level;
    /**
     * Millisecond clock for the current fade or animation phase; each phase zeroes it before use
     * and adds frameMillis per frame.
     */
    int timer;
    WaveBackground waveBackground;
    /**
     * Life total, kept within 0 to 300 by addLives and set to 110 by resetStage; reaching 0 ends
     * the stage as a failure.
     */
    int lives;
    float landingSpeed;

    public class ZOrderComparator implements Comparator {

        /**
         * Used with Collections.sort on activeSprites after each insertion; that sort is stable,
         * so sprites with equal zOrder keep their insertion order. Both arguments are cast to
         * Sprite, so it suits only lists of sprites.
         */
        @Override
        public int compare(Object arg0, Object arg1) {
            // lower zOrder values are drawn first
            Sprite s1 = (Sprite) arg0;
            Sprite s2 = (Sprite) arg1;
            // Plain subtraction gives the right sign for the small zOrder values this scene sets,
            // 0 to 20.
            return s1.zOrder - s2.zOrder;
        }
    }

    /**
     * Shared state and movement for every moving object; behavior picks one of the update() cases,
     * and copy() lets one configured template be cloned into activeSprites many times.
     */
    public abstract class Sprite implements Cloneable {

        /**
         * posX and posY mark the center: the edge clamp in update() and Player.hitTest both
         * measure half the width and height from them.
         */
        public float posX;
        public float posY;
        public float width;
        public float height;
        /**
         * Velocity. Behavior 0 adds dx as pixels per frame, while behaviors 1 to 6 multiply dx and
         * dy by frameMillis, so for those they are pixels per millisecond.
         */
        public float dx;
        public float dy;
        /**
         * Rotation in degrees passed to the rotated draw in Player; any nonzero tilt switches
         * Player to that draw.
         */
        public float tilt;
        /**
         * Pixels per millisecond along the longer axis of the path that setVelocityToward plans.
         */
        public float speed;
        /**
         * Destination set by setVelocityToward; behaviors 2, 4, 5 and 6 snap posY onto targetY and
         * retire the sprite when it arrives.
         */
        public int targetX;
        public int targetY;
        public Pools.RenderState sheet;
        /**
         * frameIndex picks the sequence on sheet and frameCounter the frame within it; the base
         * draw wraps frameCounter once it passes frameCount, while Player counts it in
         * milliseconds.
         */
        public int frameIndex;
        public int frameCounter;
        public int frameCount;
        public int behavior;
        /**
         * Set only through setFrame; GAME_MAIN reads it to pick the item effect, ids 13 to 16.
         */
        public int itemId = 0;
        public int zOrder = 5;
        /**
         * Applied through addScore and addLives when the player hits the sprite; a negative
         * lifeValue marks a hazard and a positive one a bonus.
         */
        public int scoreValue;
        public int lifeValue;
        /**
         * Once false, update() returns true at once and the render loops drop or skip the sprite.
         */
        public boolean alive = true;
        /**
         * Milliseconds of fade-out left after a hit or the stage end; while nonzero the sprite is
         * skipped by hit tests, and draw() retires it when the fade runs out.
         */
        public int flashTimer;
        /**
         * Phase in degrees for the sideways sine wobble of behavior 3.
         */
        public double angle = 0;
        /**
         * Relative chance of this template in spawnEnemy's draw, summed into spawnWeightSum.
         */
        public int spawnWeight = 10;

        /**
         * Moves the sprite one frame by its behavior and returns true when it should leave
         * activeSprites, either because alive was already false or because this step ended it;
         * false keeps it in the list to be drawn.
         */
        public boolean update(BitmapCanvas canvas) {
            if (!alive) {
                return true;
            }
            // Per-frame displacement for the time-based behaviors; frameMillis is the length of
            // the last frame, so their speed does not depend on frame rate.
            float distXf = RenderThread.frameMillis * dx;
            float distYf = RenderThread.frameMillis * dy;
            switch (behavior) {

                // Player steering: dx is a one-off push that decays to 30 percent each frame. A
                // push of 20 moves 20, then 6, then 1.8, after which dx is 0.54 and is zeroed.
                case 0:

                    if (dx == 0) {
                        break;
                    }
                    posX += dx;
                    dx = (float) (dx * 0.3);

                    if (Math.abs(dx) < 1) {
                        dx = 0;
                    }
                    // Keeps the whole sprite on screen: its center stays at least half a width
                    // from either edge.
                    if (posX < width / 2) {
                        posX = width / 2;
                    } else if (posX > view.screenWidth - width / 2) {
                        posX = view.screenWidth - width / 2;
                    }
                    break;

                case 1:
                    // bg moving 
                    posY += distYf;
                    // Scrolling backdrop: when moving up and fully past the top it reappears below
                    // the bottom with a random extra gap of up to half its height; when moving
                    // down it re-enters above the top, offset by up to centerY, so the tiles keep
                    // cycling.
                    if (dy < 0) {
                        if (posY < -sheet.animation.height / 2) {
                            posY = view.screenHeight + sheet.animation.height / 2 + view.timedRandom.nextInt(sheet.animation.height / 2);
                        }
                    } else {
                        if (posY > view.screenHeight + sheet.animation.height / 2) {
                            posY = -(sheet.animation.height / 2 + view.timedRandom.nextInt(view.centerY));
                        }
                    }
                    break;
                // Straight-line mover toward targetY. When a step would carry posY past a negative
                // or positive targetY it lands exactly on it, and arriving retires the sprite.
                case 2:
                    posX += distXf;
                    if ((targetY < 0 && posY + dy < targetY) || (targetY > 0 && posY + dy > targetY)) {
                        posY = targetY;
                    } else {
                        posY += distYf;
                    }
                    // Exact equality holds after the snap above, so the sprite dies on the frame
                    // it arrives.
                    if (posY == targetY) {
                        alive = false;
                        return true;
                    }
                    break;
                // Item float: posX swings by up to 5 pixels a frame as angle steps 10 degrees, a
                // full cycle every 36 frames, while posY moves by distYf; the item is retired once
                // its center crosses y 0.
                case 3:
                    posX += Math.sin(Math.toRadians(angle)) * 5;
                    angle = (angle + 10) % 360;
                    posY += distYf;
                    if (posY < 0) {
                        alive = false;
                        return true;
                    }
                    break;
                // Cases 4, 5 and 6 share the snap-to-targetY rule; they differ in how spawnEnemy
                // aims them and, for 4, in how draw() renders it.
                case 4:
                    posX += distXf;
                    if ((targetY < 0 && posY + distYf < targetY) || (targetY > 0 && posY + distYf > targetY)) {
                        posY = targetY;
                    } else {
                        posY += distYf;
                    }
                    if (posY == targetY) {
                        alive = false;
                        return true;
                    }
                    break;
                case 5:
                    posX += distXf;
                    if ((targetY < 0 && posY + distYf < targetY) || (targetY > 0 && posY + distYf > targetY)) {
                        posY = targetY;
                    } else {
                        posY += distYf;
                    }
                    if (posY == targetY) {
                        alive = false;
                        return true;
                    }
                    break;
                case 6:
                    posX += distXf;
                    if ((targetY < 0 && posY + distYf < targetY) || (targetY > 0 && posY + distYf > targetY)) {
                        posY = targetY;
                    } else {
                        posY += distYf;
                    }
                    if (posY == targetY) {
                        alive = false;
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }

        /**
         * Draws the current frame and advances frameCounter by one per call; a running flashTimer
         * fades the draw and finally retires the sprite.
         */
        public void draw(BitmapCanvas canvas) {

            if (flashTimer > 0) {
                // Alpha falls linearly with the remaining fade: at 500 ms left it is 500 * 255 /
                // 1000 = 127.
                int alpha = flashTimer * 255 / 1000;
                canvas.setAlpha(alpha);
                flashTimer -= RenderThread.frameMillis;
                // When the fade ends the sprite is marked dead and not drawn, and alpha is reset
                // so later draws are opaque.
                if (flashTimer < 1) {
                    alive = false;
                    canvas.setAlpha(255);
                    return;
                }
            }
            // Behavior 4 always draws frame 0 of its own sequence, with frames 0 to 2 of sequence
            // 12 cycled over it and shifted by -5 to 4 pixels on each axis every frame.
            if (behavior == 4) {
                if (frameCounter > 2) {
                    frameCounter = 0;
                }
                canvas.drawSequenceFrame(sheet, frameIndex, 0, (int) posX, (int) posY);
                canvas.drawSequenceFrame(sheet, 12, frameCounter, (int) posX + view.timedRandom.nextInt(10) - 5, (int) posY + view.timedRandom.nextInt(10) - 5);
            } else {
                // frameCounter runs 0 through frameCount before wrapping, so a frameCount of 0, as
                // the backdrop sprite has, always shows frame 0.
                if (frameCounter > frameCount) {
                    frameCounter = 0;
                }
                canvas.drawSequenceFrame(sheet, frameIndex, frameCounter, (int) posX, (int) posY);                
            }
            
            frameCounter++;
            // Restores full opacity for whatever draws next, since the flash branch may have
            // lowered it.
            canvas.setAlpha(255);
        }

        /**
         * Aims the sprite at (px, py) so it covers the longer axis at speed per millisecond and
         * both axes finish together. From (100, 840) to (100, -40) at speed 0.15, dist is 880,
         * time is about 5867 ms, dx is 0 and dy is -0.15.
         */
        public void setVelocityToward(int px, int py) {
            float dist = Math.abs(posX - px);
            if (dist < Math.abs(posY - py)) {
                dist = Math.abs(posY - py);
            }
            float time = dist / speed;
            dx = -(posX - px) / time;
            dy = -(posY - py) / time;
            targetX = px;
            targetY = py;
        }

        /**
         * Binds the sprite to a sequence and reads its size from the sheet. A non-null img
         * replaces the texture on the shared RenderState, so every sprite bound to that sheet
         * draws with it afterwards.
         */
        public void setSprite(Pools.RenderState sheet, int frameIndex, int frameCount, Texture img) {                        
            this.frameIndex = frameIndex;
            this.frameCount = frameCount;            
            this.sheet = sheet;
            if (img != null) {
                this.sheet.animation = img;
            }
            frameCounter = 0;
            // width and height are the right and bottom values that getPartSource returns for this
            // sequence; setFrame reads them the same way.
            width = frontBuffer.getPartSource(sheet, frameIndex, 0, 0).right;
            height = frontBuffer.getPartSource(sheet, frameIndex, 0, 0).bottom;
        }

        /**
         * Switches to sequence id, records it as itemId for the item switch in GAME_MAIN, and
         * refreshes frameCount and size from the sheet; the animation restarts at frame 0.
         */
        public void setFrame(int id) {
            itemId = id;
            frameIndex = id;            
            frameCount = frontBuffer.getSequenceLength(sheet,id);            
            frameCounter = 0;
            width = frontBuffer.getPartSource(sheet, id, 0, 0).right;
            height = frontBuffer.getPartSource(sheet, id, 0, 0).bottom;
        }

        public void setPosition(int px, int py) {
            posX = px;
            posY = py;
        }

        /**
         * Object.clone makes a shallow copy: every field is duplicated, but sheet still points at
         * the template's RenderState. Sprite implements Cloneable, so this call does not throw;
         * callers catch the exception only because it is checked.
         */
        public Sprite copy() throws CloneNotSupportedException {
            return (Sprite) super.clone();
        }
    }

    /**
     * The player sprite, drawn scaled and possibly rotated, with a blink after damage and a timed
     * size boost; resetStage adds it to activeSprites with behavior 0.
     */
    public class Player extends Sprite {

        /**
         * Milliseconds of blinking left after taking damage; a hazard hit sets it to 400.
         */
        int blinkTimer = 0;
        /**
         * Milliseconds of boost left; while positive, hazards give score instead of damage and the
         * shrink and grow items are ignored.
         */
        int boostTimer;
        /**
         * Drawn scale, eased toward targetScale; hitTest uses it too, so the hit box shrinks and
         * grows with the image.
         */
        public float scale = 0.8f;
        public float targetScale = 0.8f;

        public Player() {
        }

        /**
         * Eases scale toward targetScale, picks the animation frame from elapsed milliseconds,
         * draws with blink, rotation and scale as needed, then runs down the boost timer and
         * decays tilt. flashTimer is not consulted here, so the player never fades out.
         */
        @Override
        public void draw(BitmapCanvas canvas) {

            // Scale moves 0.001 per millisecond and stops exactly on the target: in a 16 ms frame
            // it changes by 0.016, so going from 0.8 to 1.5 takes about 44 such frames.
            if (scale < targetScale) {
                scale += (float) (RenderThread.frameMillis * 0.001);
                if (scale > targetScale) {
                    scale = targetScale;
                }
            } else if (scale > targetScale) {
                scale -= (float) (RenderThread.frameMillis * 0.001);
                if (scale < targetScale) {
                    scale = targetScale;
                }
            }
            // animation loop
            if (frameCounter / 100> frameCount) {
                // frameCounter is in milliseconds and each frame lasts 100 ms, so the loop
                // restarts once the index frameCounter / 100 passes frameCount.
                frameCounter = 0;
            }
            // blink

            if (blinkTimer > 0) {
                // While blinking, the player is drawn only in the upper half of each 200 ms
                // period: 400 ms of blink gives two hidden and two shown spans.
                if (blinkTimer % 200 >= 100) {
                    if (tilt != 0) {
                        // tilt is the angle of the rotated draw.
                        canvas.drawSequenceFrameRotated(sheet, frameIndex, frameCounter / 100, (int) posX, (int) posY, (int) tilt, scale);
                    } else {
                        canvas.drawSequenceFrameScaled(sheet, frameIndex, frameCounter / 100, (int) posX, (int) posY, scale);
                    }
                }
                // The blink timer runs only while positive, so once it reaches 0 or below, the
                // normal draw in the else branch takes over.
                blinkTimer -= RenderThread.frameMillis;
            } else
                if (tilt != 0) {
                    canvas.drawSequenceFrameRotated(sheet, frameIndex, frameCounter / 100, (int) posX, (int) posY, (int) tilt, scale);
                } else {
                    canvas.drawSequenceFrameScaled(sheet, frameIndex, frameCounter / 100, (int) posX, (int) posY, scale);
                }
            // Advancing by frame time rather than by one keeps the animation speed independent of
            // frame rate.
            frameCounter += RenderThread.frameMillis;
            // When the boost runs out, the player eases back to the default scale 0.8, and
            // boostTimer is parked at 0, which the item checks in GAME_MAIN test for.
            if (boostTimer > 0) {
                boostTimer -= RenderThread.frameMillis;
                if (boostTimer < 1) {
                    targetScale = 0.8f;
                    boostTimer = 0;
                }
            }
            // Tilt shrinks to 80 percent each frame and is zeroed below 1: a key tilt of 20 takes
            // 14 frames to settle.
            if (tilt != 0) {
                // decelerate
                tilt *= 0.8;
                if (Math.abs(tilt) < 1) {
                    tilt = 0;
                }
            }
        }

        /**
         * Axis-aligned overlap test between centers, with only the player's box scaled: with width
         * 100 at scale 0.8 and a 40-wide target, the horizontal test passes while the centers are
         * within 40 + 20 = 60 pixels.
         */
        public boolean hitTest(float posX2, float posY2, float width2, float height2) {
            float w = width;
            float h = height * scale;
            float w2 = width2;
            float h2 = height2;
            return MathUtils.abs(posX - posX2) <= (w * scale / 2) + w2 / 2 && MathUtils.abs(posY - posY2) <= h / 2 + h2 / 2;
        }
    }

    /**
     * Enemy and Pickup add nothing to Sprite; they only group the templates declared below.
     */
    public class Enemy extends Sprite {
    }

    public class Pickup extends Sprite {
    }

    /**
     * Scrolling waterfall backdrop, drawn first on every frame of the play phases; speed ramps up
     * toward maxSpeed and sets how fast offsetY cycles.
     */
    public class WaveBackground {

        public int frameCount;
        public Texture waterfallImage;
        public Texture waveImage;
        public float phase;
        public float amplitude;
        public float speed;
        public float accel;
        public float offsetY;
        public int maxSpeed;

        public void drawWaves(BitmapCanvas canvas) {
            // Speed only grows here, by 20 percent a frame until capped, and is never lowered to a
            // smaller maxSpeed. From the 0.2 that resetStage sets, reaching 30 takes 28 frames.
            if (speed < maxSpeed) {
                speed *= 1.2;
                if (speed > maxSpeed) {
                    speed = maxSpeed;
                }
            }
            // Two copies at a fixed vertical spacing; offsetY shifts both downward and wraps every
            // 110 pixels, so the image appears to flow continuously.
            canvas.drawTexture(waterfallImage, GameView.centerX, offsetY + -109, 1);
            canvas.drawTexture(waterfallImage, GameView.centerX, offsetY + 440, 1);

            // At speed 40 and a 16 ms frame the offset advances 12.8 pixels, then wraps back into
            // 0 to 110.
            offsetY = (offsetY + speed * RenderThread.frameMillis / 50) % 110;
        }
    }

    /**
     * suspended gates render: onPause stops sound and sets it, and resume clears it.
     */
    @Override
    public void resume() {
        view.sound.update();
        suspended = false;
    }

    @Override
    public void onPause() {
        view.sound.syncStates();
        view.sound.stopAll();
        suspended = true;
    }

    /**
     * Saves the current level, then drops all scene resources. activeSprites is set to null, so
     * render() must not reach a playing state after this.
     */
    @Override
    public void release() {
        // save the current level
        GameView.rankDb.open();
        // score is not copied here; flags keeps whatever value was last stored in it.
        view.rankings.version = level;
        GameView.rankDb.save(view.rankings);
        GameView.rankDb.close();
        activeSprites.clear();
        activeSprites = null;
        view.sheets.clear();
        view.textures.clear();
        view.spriteManager.clearAll();
        // stop all sounds
        view.sound.stopAll();
        frontBuffer.restoreCanvas();
        backBuffer.restoreCanvas();
    }
    /* runtime values */
    Player player = new Player();
    /**
     * Templates that resetStage configures and that spawnEnemy or the stage setup clone into
     * activeSprites; only player is put into the list directly.
     */
    Enemy sprite0 = new Enemy();
    Enemy sprite1 = new Enemy();
    Enemy sprite2 = new Enemy();
    Enemy sprite3 = new Enemy();
    Enemy sprite4 = new Enemy();
    Enemy sprite5 = new Enemy();
    Enemy sprite6 = new Enemy();
    Enemy sprite7 = new Enemy();
    Pickup pickup0 = new Pickup();
    Pickup pickup1 = new Pickup();
    Pickup pickup2 = new Pickup();
    Pickup pickup3 = new Pickup();
    Pickup pickup4 = new Pickup();
    float elapsed = 0;
    /**
     * Indexes into view.inputState.slots: slot0 carries the touch position, slot2 starts the game
     * from GAME_INIT, and slot5 carries the dialog button chosen in onTouch; index 7, used
     * literally, carries keys.
     */
    final int slot0 = 0;
    final int slot1 = 1;
    final int slot2 = 2;
    final int slot3 = 3;
    final int slot4 = 4;
    final int slot5 = 5;
    final int slot6 = 6;
    /**
     * Sprites updated and drawn each frame, kept sorted by zOrder; loops that remove from it step
     * i back so the next sprite is not skipped.
     */
    ArrayList<Sprite> activeSprites = new ArrayList<Sprite>();
    /**
     * Templates that spawnEnemy may pick from, filled by resetStage in the order used for the
     * weight scan.
     */
    ArrayList<Sprite> spawnPool = new ArrayList<Sprite>();
    /**
     * Total of the spawnPool weights, recomputed in resetStage; spawnEnemy draws a number below
     * it.
     */
    int spawnWeightSum;
    boolean suspended = false;

    /**
     * attach is given the view before loadResources runs, since loading reads view for textures,
     * sheets, buttons and saved rankings.
     */
    public WaterfallScene(GameView view, Handler handler) {
        super();
        // GameView init
        attach(view, handler);
        loadResources();
    }       
    /**
     * Angle in radians for the circling frame on the failure screen; reset to 0 when GAME_CLEAR2
     * begins.
     */
    float waveAngle = 0;

    /**
     * Advances and draws one frame for the current state. It returns false while suspended and on
     * the frame the failure screen hands off to the logo event, and true otherwise.
     */
    @Override
    public boolean render() {
        // While suspended is set, the scene neither updates nor draws and returns false.
        if (suspended) {
            return false;
        }
        switch (state) {

            case APP_INIT:
                // Placeholder screen: a blue fill with a small red rectangle at the top left;
                // nothing here changes state.
                frontBuffer.setColor(0xFF0033CC);
                frontBuffer.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                frontBuffer.setColor(0xFFFF0000);
                frontBuffer.fillRect(0, 10,50,50);
                break;
            case GAME_INIT:
                              
                // Title screen. With ready set, a black overlay fades out over 2000 ms; after that
                // the main music starts and the screen waits for input on slot2 or slot7.
                waveBackground.drawWaves(frontBuffer);
                frontBuffer.drawTextureAt(treeImage, GameView.centerX, GameView.screenHeight - 200, 5);
                frontBuffer.drawSequenceFrame(initSprite, 0, 0, GameView.centerX, GameView.screenHeight - 250);
                
                if (ready) {                                        
                   
                    if (timer < 2000) {
                        // fade in
                        int alpha = 255 - (timer * 255 / 2000);
                        // Overlay alpha falls linearly: at timer 500 it is 255 - 127500 / 2000 =
                        // 255 - 63 = 192.
                        frontBuffer.setArgb(alpha, 0, 0, 0);
                        frontBuffer.fillRect(0, 0, frontBuffer.width, frontBuffer.height);
                        timer += RenderThread.frameMillis;
                        frontBuffer.setAlpha(255);
                    } else {
                        // fade done
                        ready = false;
                        // Clearing ready sends later frames to the waiting branch below, so the
                        // music is started only on this one frame.
                        timer = 0;
                        view.sound.playOnChannel(0, R.raw.main, -1);
                    }
                    break;
                } else {
                    // Either input plays the confirm sound and moves to GAME_START with ready set,
                    // so that state opens with its white flash.
                    if (view.inputState.slots[slot2].held  || view.inputState.slots[7].held) {
                        view.sound.playSound(R.raw.common_ok);
                        timer = 0;
                        ready = true;
                        state = SceneState.GAME_START;
                        paused = true;
                    }
                }
                // Translucent strip across the bottom 100 pixels behind the start prompt, drawn
                // only on frames that wait for input, because the fade branch breaks out first.
                frontBuffer.setColor(0x82000000);
                frontBuffer.fillRect(0, GameView.screenHeight - 100, GameView.screenWidth, 100);
                frontBuffer.setColor(Color.WHITE);
                frontBuffer.drawWrappedTextSpaced(view.context.getString(R.string.waterfallaction_start), 10, GameView.screenHeight - 90, 400, 200, Color.WHITE, 30);
                break;
            case GAME_START:              
                
                // With ready set, the screen flashes to white over 1000 ms; the next frame then
                // builds the stage and moves on to GAME_TITLE.
                waveBackground.drawWaves(frontBuffer);
                frontBuffer.drawTextureAt(treeImage, GameView.centerX, GameView.screenHeight - 200, 5);
                frontBuffer.drawSequenceFrame(initSprite, 0, 0, GameView.centerX, GameView.screenHeight - 250);
                
                if (ready) {                    
                    
                    // white flash
                    int alpha = MathUtils.scaleClampedInt(timer, 255, 1000);
                    // White overlay whose alpha scaleClampedInt derives from timer against the
                    // 1000 ms span.
                    frontBuffer.setArgb(alpha, 255, 255, 255);
                    frontBuffer.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                    frontBuffer.setAlpha(255);
                    timer += RenderThread.frameMillis;
                    if (timer > 1000) {
                        ready = false;
                    }
                    break;
                } else {
                    // Flash finished: the screen stays white for this frame while resetStage sets
                    // up the templates and the player, and two backdrop copies are added.
                    frontBuffer.setArgb(255, 255, 255, 255);
                    frontBuffer.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                    resetStage();
                    timer = 0;
                    ready = true;
                    try {                                                                        
                        // Two copies of the backdrop sprite, one at the top and one at the center,
                        // scroll upward together and wrap through update() case 1.
                        sprite0.setPosition(GameView.centerX, 0);
                        activeSprites.add(sprite0.copy());
                        sprite0.setPosition(GameView.centerX, GameView.centerY);
                        activeSprites.add(sprite0.copy());
                        // Sorting puts the two backdrop copies (zOrder 0) ahead of the player
                        // (zOrder 2) that resetStage added, so the player draws on top.
                        Collections.sort(activeSprites, new ZOrderComparator());
                    } catch (CloneNotSupportedException ex) {
                        Logger.getLogger(WaterfallScene.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                // Reached only from the else branch, since the ready branch breaks first.
                state = SceneState.GAME_TITLE;
                break;
            // Stage intro: the sprites start moving under a white overlay tied to a 2000 ms span,
            // with a LEVEL caption whose font size is 20 plus a value scaled from timer and whose
            // alpha is tied to a 3000 ms span.
            case GAME_TITLE:
                waveBackground.drawWaves(frontBuffer);
                for (int i = 0; i < activeSprites.size(); i++) {
                    Sprite spr = activeSprites.get(i);
                    // update() returning true removes the sprite; i is stepped back so the loop
                    // does not skip the element that moves into its slot.
                    if (spr.update(frontBuffer)) {
                        activeSprites.remove(spr);
                        i--;
                        continue;
                    } else {
                        spr.draw(frontBuffer);
                    }
                }
                if (ready) {                    
                    int alpha = MathUtils.scaleClampedInt(timer, 255, 2000);
                    frontBuffer.setArgb(255 - alpha, 255, 255, 255);
                    frontBuffer.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                    frontBuffer.setFont(MathUtils.scaleClamped(timer, 60, 2000) + 20, 1);
                    alpha = MathUtils.scaleClampedInt(timer, 255, 3000);
                    frontBuffer.setArgb(255 - alpha, 0, 0, 0);
                    frontBuffer.drawText("LEVEL " + level, GameView.centerX, GameView.centerY, 5);
                    frontBuffer.setAlpha(255);
                    timer += RenderThread.frameMillis;
                    if (timer > 2000) {                      
                        ready = false;
                    }
                } else {                    
                    // One frame after the intro ends, timer and ready are reset and play begins.
                    timer = 0;
                    ready = true;
                    state = SceneState.GAME_MAIN;
                }
                break;
            // Main play runs the pause check, backdrop, spawning, sprite update with hit tests,
            // steering input, distance and end-of-stage check in that order, and draws the HUD
            // last so it stays on top.
            case GAME_MAIN:
                // This pauses on a touch inside the top-left 60 by 55 pixels, where drawHud puts
                // the "X".
                if ((view.inputState.slots[slot0].held)) {
                    int touchX = view.inputState.slots[slot0].x;
                    int touchY = view.inputState.slots[slot0].y;
                    if (touchX < 60 && touchY < 55) {

                        paused = true;                        
                        // Android dialogs must be shown on the UI thread, so the call is posted
                        // there; the rest of this frame still runs, and GAME_PAUSE takes effect on
                        // the next frame.
                        view.game.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.game.showDialog(MainGame.DLG_PAUSE);
                            }
                        });
                        previousState = state;
                        state = SceneState.GAME_PAUSE;
                    }
                }
                waveBackground.drawWaves(frontBuffer);
                spawnEnemy();
                for (int i = 0; i < activeSprites.size(); i++) {
                    Sprite spr = activeSprites.get(i);
                    if (spr.update(frontBuffer)) {
                        // if update returns true, sprite has exited the scene
                        activeSprites.remove(spr);
                        i--;
                        continue;
                    }
                    // check hits
                    if (spr.behavior != 1 && spr.behavior != 4 && spr.behavior != 0 && spr.flashTimer == 0) {
                        // Sprites with behavior 0, 1 or 4 never collide, and neither do sprites
                        // already flashing, so each contact counts once.
                        if (player.hitTest(spr.posX, spr.posY, spr.width, spr.height)) {                            
                            // item
                            if (spr.behavior == 3) {
                                // Item effects are chosen by itemId, which setFrame set to a value
                                // from 13 to 16 at spawn.
                                switch (spr.itemId) {
                                    case 13: // smaller   
                                        // Shrinks one step unless boosted; a step below 0.4 wraps
                                        // back to 0.8, so 0.8 goes to 0.6 and on down until the
                                        // wrap.
                                        if (player.boostTimer == 0) {
                                            player.targetScale -= 0.2;
                                            if (player.targetScale < 0.4) {
                                                player.targetScale = 0.8f;
                                            }
                                            view.sound.playSound(R.raw.waterfallaction_select);
                                        }
                                        break;
                                    case 14: // larger
                                        // Grows one step unless boosted; a step above 1.2 wraps
                                        // back to 0.8.
                                        if (player.boostTimer == 0) {
                                            player.targetScale += 0.2;
                                            if (player.targetScale > 1.2) {
                                                player.targetScale = 0.8f;
                                            }
                                            view.sound.playSound(R.raw.waterfallaction_select);
                                        }
                                        break;
                                    case 15: // cure
                                        // Restores 55 lives, clamped at 300 by addLives.
                                        addLives(55);
                                        view.sound.playSound(R.raw.common_ok);
                                        break;
                                    case 16: // boost
                                        // Boost: the player grows toward 1.5 for 10000 ms, during
                                        // which hazards turn into score.
                                        player.targetScale = 1.5f;
                                        player.boostTimer = 10000;
                                        view.sound.playSound(R.raw.common_ok);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Hazard: unboosted, the player blinks for 400 ms and takes the
                            // sprite's score and negative lives, so pickup2 at -30 takes 110 lives
                            // to 80; boosted, the hit instead scores a flat 10.
                            if (spr.lifeValue < 0) {
                                if (player.boostTimer <= 0) {
                                    player.blinkTimer = 400;
                                    addScore(spr.scoreValue);
                                    addLives(spr.lifeValue);
                                    view.sound.playSound(R.raw.common_move);
                                } else {
                                    addScore(10);
                                    view.sound.playSound(R.raw.waterfallaction_select);
                                }
                            } else if (spr.lifeValue > 0) {
                                // Bonus: adds both values, such as 50 score and 5 lives for
                                // sprite1. A lifeValue of 0 falls through both branches.
                                addScore(spr.scoreValue);
                                addLives(spr.lifeValue);
                                view.sound.playSound(R.raw.waterfallaction_select);
                            }
                            // The hit sprite fades out over 1000 ms at half speed, and its nonzero
                            // flashTimer keeps it out of further hit tests.
                            spr.flashTimer = 1000;
                            spr.dx /= 2;
                            spr.dy /= 2;
                        }
                    }
                    spr.draw(frontBuffer);
                }

                // controller
                if (view.lastSensorEvent != null) {
                    // Steering writes player.dx as a fresh push on each frame it applies; the next
                    // frame's update() moves the player by it and decays it.
                    if (view.lastSensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                        // values[2] is read in degrees. Within 10 of zero nothing is set. Beyond
                        // 60 the push is capped at 30 with a tilt of 60. Between those, a reading
                        // of 40 gives dx -20 and tilt -40.
                        float pitch = view.lastSensorEvent.values[2];
                        if (pitch < -60) {
                            player.dx = 30;
                            player.tilt = 60;
                        } else if (pitch > 60) {
                            player.dx = -30;
                            player.tilt = -60;
                        } else if (Math.abs(pitch) < 10) {
                            // no change
                        } else {
                            player.dx = -pitch / 2;
                            player.tilt = -pitch;
                        }
                    }
                }
                // Keys are checked after the sensor, so a held key overrides a tilt push set in
                // the same frame.
                if (view.inputState.slots[7].held) {
                     // x holds the key code here. These two keys push the player 20 pixels left or
                     // right, with a matching tilt.
                     switch (view.inputState.slots[7].x) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            player.dx = -20;
                            player.tilt = -20;
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            player.dx = 20;
                            player.tilt = 20;

                            break;
                    }
                }
                // Play time counts toward the goal until either the goal is reached or lives hit
                // 0; both end the stage, and GAME_CLEAR2 later tells the two apart by lives.
                if (distance < goalDistance && lives > 0) {
                    distance+= RenderThread.frameMillis;
                } else {
                    // clear!
                    // stop sprites
                    for (int i = 0; i < activeSprites.size(); i++) {
                        Sprite spr = activeSprites.get(i);
                        // Every sprite that can collide starts its 1000 ms fade, clearing the
                        // field while the player and backdrop stay.
                        if (spr.behavior != 1 && spr.behavior != 4 && spr.behavior != 0) {
                            spr.flashTimer = 1000;
                            spr.dx /= 2;
                            spr.dy /= 2;
                        }
                    }
                    // reset player to center
                    if (Math.abs(player.posX - GameView.centerX) < 10) {
                        player.posX = GameView.centerX;
                        landingSpeed = 0;
                    } else {
                        landingSpeed = (GameView.centerX - player.posX) / 2000;
                    }
                    // ready starts the GAME_CLEAR fade to black, and the menu track is played on
                    // channel 0, where the main track was started.
                    timer = 0;
                    ready = true;            
                    view.sound.playOnChannel(0, R.raw.common_menu, -1);
                    state = SceneState.GAME_CLEAR;
                }                
                drawHud(frontBuffer);
                break;
            // Stage end: the player drifts downward while the field keeps animating under a black
            // overlay tied to a 2000 ms span; then the result scene is built and GAME_CLEAR2
            // begins.
            case GAME_CLEAR:
                waveBackground.drawWaves(frontBuffer);
                // The player moves centerY pixels per second: with centerY 400 and a 16 ms frame
                // it drops 6.4 pixels.
                player.posY += GameView.centerY / 1000f * RenderThread.frameMillis;
                for (int i = 0; i < activeSprites.size(); i++) {
                    Sprite spr = activeSprites.get(i);
                    if (spr.update(frontBuffer)) {
                        // if update returns true, sprite has exited the scene
                        activeSprites.remove(spr);
                        i--;
                        continue;
                    } else {
                        spr.draw(frontBuffer);
                    }
                }
                if (ready) {
                    int alpha = MathUtils.scaleClampedInt(timer, 255, 2000);
                    frontBuffer.setArgb(alpha, 0, 0, 0);
                    frontBuffer.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                    frontBuffer.setAlpha(255);
                    timer += RenderThread.frameMillis;
                    if (timer > 2000) {
                        ready = false;
                    }
                } else {
                    // The screen is fully black for this frame while the list is rebuilt.
                    frontBuffer.setArgb(255, 0, 0, 0);
                    frontBuffer.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                    try {
                        // Clearing drops the player and every remaining sprite; the result screen
                        // shows only the backdrop copies and a row of pickup0 copies.
                        activeSprites.clear();
                        // maxSpeed goes back to 40 after resetStage lowered it to 30.
                        waveBackground.maxSpeed = 40;
                        // A positive dy makes the backdrop copies scroll downward and wrap through
                        // the other branch of update() case 1.
                        sprite0.dy = 0.7f;
                        sprite0.setPosition(GameView.centerX, 0);
                        activeSprites.add(sprite0.copy());
                        sprite0.setPosition(GameView.centerX, GameView.centerY);
                        activeSprites.add(sprite0.copy());
                        // dy 0 keeps the row from moving vertically, and zOrder 6 draws it above
                        // the backdrop; x runs in steps of screenWidth / 10, so a 480-wide screen
                        // gives 0, 48, ..., 432.
                        pickup0.dy = 0;
                        pickup0.zOrder = 6;
                        for (int i = 0; i < 10; i++) {
                            pickup0.setPosition(GameView.screenWidth / 10 * i, GameView.screenHeight - 15);
                            activeSprites.add(pickup0.copy());
                        }
                        timer = 0;
                        ready = true;
                        // Failure picks sequence 1 of endSprite and plays the game-over voice; a
                        // clear picks sequence 0.
                        if (lives < 1) {
                            BitmapCanvas.startSequence(endSprite, 1, -1);
                            view.sound.playSound(R.raw.common_overvoice);
                        } else {
                            BitmapCanvas.startSequence(endSprite, 0, -1);
                        }
                        waveAngle = 0;
                        state = SceneState.GAME_CLEAR2;
                    } catch (CloneNotSupportedException ex) {
                        Logger.getLogger(WaterfallScene.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                break;
            // Result screen: for 3000 ms the end animation plays under a black overlay; after that
            // a result panel waits for a touch or key.
            case GAME_CLEAR2:
                waveBackground.drawWaves(frontBuffer);
                for (int i = 0; i < activeSprites.size(); i++) {
                    Sprite spr = activeSprites.get(i);
                    // Sprites whose update() returns true are only left undrawn here, not removed
                    // from the list.
                    if (!spr.update(frontBuffer)) {
                        spr.draw(frontBuffer);
                    }
                }
                if (ready) {
                    // render end seq
                    if (lives > 0) {
                        // On a clear, the end animation's y is timer * screenHeight / 1500,
                        // reaching screenHeight at 1500 ms; on failure it moves slower, reaching
                        // screenHeight + 80 at 3000 ms.
                        frontBuffer.advanceFrame(endSprite, GameView.centerX, timer * GameView.screenHeight / 1500);
                    } else {
                        frontBuffer.advanceFrame(endSprite, GameView.centerX, timer * (GameView.screenHeight + 80) / 3000);
                    }
                    // Alpha is 255 minus what scaleClampedInt gives for timer against the 3000 ms
                    // span.
                    int alpha = 255 - MathUtils.scaleClampedInt(timer, 255, 3000);
                    frontBuffer.setArgb(alpha, 0, 0, 0);
                    frontBuffer.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                    frontBuffer.setAlpha(255);
                    timer += RenderThread.frameMillis;
                    // Clamping timer at 3000 holds the animation and overlay at their end values,
                    // and clearing ready makes the closing sound, and on failure the switch to
                    // sequence 2, happen exactly once.
                    if (timer > 3000) {
                        timer = 3000;
                        if (lives < 1) {
                            view.sound.playSound(R.raw.waterfallaction_gameover);
                            BitmapCanvas.startSequence(endSprite, 2, -1);
                        } else {
                            view.sound.playSound(R.raw.common_gameclear);
                        }                        
                        ready = false;
                    }
                } else {
                    // Failure panel: the end animation stays parked at screenHeight + 80, a frame
                    // of sequence 3 circles near the bottom, and the result lines show zero
                    // bonuses.
                    if (lives < 1) {
                        frontBuffer.advanceFrame(endSprite, GameView.centerX, GameView.screenHeight + 80);
                        // The circling frame traces an ellipse reaching 120 pixels sideways and 40
                        // up and down from (centerX, screenHeight - 200); a step of 0.2 radians a
                        // frame makes one turn in about 31 frames.
                        frontBuffer.drawSequenceFrame(endSprite, 3, 0, (int)( GameView.centerX + 120 * Math.sin(waveAngle)),(int)(GameView.screenHeight - 200 + 40 * Math.cos(waveAngle)));
                        waveAngle=(float)(waveAngle+0.2)%361;

                        frontBuffer.setColor(0xaa000000);

                        frontBuffer.drawRoundRect(GameView.centerX - 160, 100, 320, 400, 30, 30, Paint.Style.FILL);
                        frontBuffer.setColor(Color.WHITE);
                        frontBuffer.setFont(40, 1);
                        frontBuffer.drawText("RESULT", GameView.centerX, 100, 1);
                        frontBuffer.drawText("GAME FAIL!", GameView.centerX, 310, 1);
                        frontBuffer.setFont(20, 1);
                        frontBuffer.drawText("LIFE BONUS = 0", GameView.centerX, 160, 1);
                        frontBuffer.drawText("CLEAR BONUS = 0", GameView.centerX, 190, 1);
                        frontBuffer.drawText("SCORE = " + score, GameView.centerX, 220, 1);
                        frontBuffer.drawText("TOTAL = " + score, GameView.centerX, 260, 1);

                        // A touch or key ends the run: the score is reported and ranked, level and
                        // score reset to 1 and 0 in both the fields and the saved rankings, and
                        // the logo event takes over.
                        if (view.inputState.slots[0].held || view.inputState.slots[7].held) {
                            // save final score in rankings
                            int finalDist = goalDistance - distance;
                            finalDist /= 100;
                            if (finalDist < 0) finalDist = 0;                            
                            view.game.openRankActivityWithScore(view.appName, view.appVersion, 0, view.rankings.selectedRank, view.rankings.playerName, score, level, "Lv" + level + " " + finalDist + "m", "BGID", "2131230873");
                            view.rankings.addRank(score, "LV" + level);
                            level = 1;
                            score = 0;
                            view.rankings.version = 1;
                            view.rankings.flags = 0;
                            // save to db
                            GameView.rankDb.open();
                            GameView.rankDb.save(view.rankings);
                            GameView.rankDb.close();

                            // switch to the logo event
                            GameView.renderThread.mode = 3;
                            GameView.renderThread.startEvent(RenderThread.EventType.EVT_LOGO);                            
                            // Returning false ends this frame right after the logo event starts.
                            return false;
                        }
                    } else {
                        // Clear panel: the total adds 10 per remaining life and 100 per level to
                        // the score.
                        frontBuffer.setColor(0xaa000000);

                        frontBuffer.drawRoundRect(GameView.centerX - 160, 100, 320, 400, 30, 30, Paint.Style.FILL);
                        frontBuffer.setColor(Color.WHITE);
                        frontBuffer.setFont(40, 1);
                        frontBuffer.drawText("RESULT", GameView.centerX, 100, 1);
                        frontBuffer.drawText("GAME CLEAR!", GameView.centerX, 310, 1);
                        frontBuffer.setFont(20, 1);
                        // With 150 lives at level 2 the bonuses are 1500 and 200.
                        frontBuffer.drawText("LIFE BONUS = " + lives * 10, GameView.centerX, 160, 1);
                        frontBuffer.drawText("CLEAR BONUS = " + level * 100, GameView.centerX, 190, 1);
                        frontBuffer.drawText("SCORE = " + score, GameView.centerX, 220, 1);
                        frontBuffer.drawText("TOTAL = " + (score + lives * 10 + level * 100), GameView.centerX, 260, 1);

                        // A touch or key banks the bonuses into score, advances level and stores
                        // both in rankings in memory; release later writes rankings to rankDb.
                        if (view.inputState.slots[0].held || view.inputState.slots[7].held) {
                            // save level in version, score in flags
                            score += lives * 10;
                            score += level * 100;
                            level++;
                            view.rankings.version = level;
                            view.rankings.flags = score;
                            view.sound.playOnChannel(0, R.raw.main, -1);
                            // ready is already false here, so GAME_INIT skips its fade and waits
                            // at once for the start input, with the main track restarted just
                            // above.
                            state = SceneState.GAME_INIT;
                        }
                    }
                    // Drawn under both panels in the current color, which is white after the panel
                    // text.
                    frontBuffer.drawRoundRect(GameView.centerX - 140, 295, 280, 10, 5, 5, Paint.Style.FILL);
                    // TOUCH! blinks, shown for the first 501 ms of every second of elapsedMillis.
                    if (RenderThread.elapsedMillis % 1000 <= 500) {
                        frontBuffer.setFont(50, 1);
                        frontBuffer.drawText("TOUCH!", GameView.centerX, 450, 9);
                    }                    
                }
                break;

            // Only the backdrop keeps moving while paused; sprites are neither updated nor drawn.
            case GAME_PAUSE:
                // the pause dialog is shown by the activity
                waveBackground.drawWaves(frontBuffer);
                
                if (view.inputState.slots[slot5].held) {
                    // buttonId holds the button id set in onTouch. 1000 saves the rank and
                    // quits to the logo, and 1001 resumes the saved state. Any other id only
                    // closes the dialog, and the state stays GAME_PAUSE.
                    switch (view.inputState.slots[slot5].buttonId) {
                        // Quits the run: the score is ranked and saved before the logo event
                        // starts, and state is left as GAME_PAUSE.
                        case 1000:
                            // yes                            
                            view.rankings.addRank(score, "LV" + level);
                            // save to db
                            GameView.rankDb.open();
                            GameView.rankDb.save(view.rankings);
                            GameView.rankDb.close();
                            // switch to the logo event
                            GameView.renderThread.mode = 3;                            
                            GameView.renderThread.startEvent(RenderThread.EventType.EVT_LOGO);                                
                            break;
                        case 1001:
                            state = previousState;                            
                            break;
                    }
                    view.game.removeDialog(MainGame.DLG_PAUSE);
                    // Clearing slot5 lets onTouch accept the next button.
                    view.inputState.slots[slot5].held = false;
                    // Clearing spriteManager.ready lets handleTouch test buttons again.
                    view.spriteManager.ready = false;
                }
                break;
        } // end switch state                
        return true;
    }

    @Override
    public boolean handleTouch(DrawState state) {
        // Tests the touch in slot0 against a button rectangle, edges inclusive. A hit swaps in the
        // pressed overlay image. Skipped while spriteManager.ready is set.
        if (view.inputState.slots[slot0].held && !(view.spriteManager.ready)) {            
            if (state.visible && view.inputState.slots[slot0].held
                    && view.inputState.slots[slot0].x >= state.x && view.inputState.slots[slot0].x <= state.right
                    && view.inputState.slots[slot0].y >= state.y && view.inputState.slots[slot0].y <= state.bottom) {
                state.frame = 1;
                state.animation = state.overlay;
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts one button press at a time: while slot5 is still held from an earlier press, new
     * presses are ignored until GAME_PAUSE clears it. Clearing slot0 keeps the same touch from
     * also counting as a pause-corner or result-screen tap.
     */
    @Override
    public void onTouch(DrawState state) {
        int id = state.index;
        // consume touch event        
        if (!view.inputState.slots[slot5].held) {
            view.inputState.slots[slot0].held = false;
            view.inputState.slots[slot5].held = true;
            view.inputState.slots[slot5].buttonId = id;            
            state.blendMode = BitmapCanvas.dstOutMode;
        }
    }
       
    /**
     * Loads every texture and sheet, binds the sprite templates, creates two buttons and restores
     * the saved level and score; it leaves GAME_INIT with ready set, so render() opens with the
     * fade-in.
     */
    public void loadResources() {
        state = SceneState.GAME_INIT;        
        ready = true;
        waveBackground = new WaveBackground();
        waveBackground.waterfallImage = frontBuffer.loadTexture(R.drawable.waterfallaction_waterfall, view.textures);
        waveBackground.waveImage = frontBuffer.loadTexture(R.drawable.waterfallaction_waterfall_wave, view.textures);
        treeImage = frontBuffer.loadTexture(R.drawable.waterfallaction_tree, view.textures);
        lifeImage = frontBuffer.loadTexture(R.drawable.waterfallaction_lifeheart, view.textures);
        // Each RenderState gets a sheet from loadSheet as its scene and a texture as its
        // animation; sprites draw through that pair.
        playerSprite = frontBuffer.createRenderState();
        playerSprite.scene = frontBuffer.loadSheet(R.raw.waterfallaction_sprite_player,view.sheets);
        playerSprite.animation = frontBuffer.loadTexture(R.drawable.waterfallaction_player, view.textures);      
        itemSprite = frontBuffer.createRenderState();
        itemSprite.scene = frontBuffer.loadSheet(R.raw.waterfallaction_sprite_game,view.sheets);
        itemSprite.animation = frontBuffer.loadTexture(R.drawable.waterfallaction_item, view.textures);      
        initSprite = frontBuffer.createRenderState();
        initSprite.scene = frontBuffer.loadSheet(R.raw.waterfallaction_sprite_player_init,view.sheets);
        initSprite.animation = frontBuffer.loadTexture(R.drawable.waterfallaction_player_init, view.textures);        
        waveSprite = frontBuffer.createRenderState();
        waveSprite.scene = frontBuffer.loadSheet(R.raw.waterfallaction_sprite_wave,view.sheets);
        // The wave RenderState reuses the texture already loaded for the backdrop instead of
        // loading it again.
        waveSprite.animation = waveBackground.waveImage;
        endSprite = frontBuffer.createRenderState();
        endSprite.scene = frontBuffer.loadSheet(R.raw.waterfallaction_sprite_end,view.sheets);
        endSprite.animation = frontBuffer.loadTexture(R.drawable.waterfallaction_end_clear, view.textures);               
        BitmapCanvas.startSequence(endSprite,0,-1);
        // define sprites
        player.setSprite(playerSprite, 1, frontBuffer.getSequenceLength(playerSprite,1), null);
        // frameCount 0 keeps the backdrop sprite on frame 0, since the base draw wraps
        // frameCounter as soon as it passes 0.
        sprite0.setSprite(waveSprite, 0, 0, null);
        // Sequences 0 to 6 of the item sheet go to sprite1 through sprite7, and 7 to 11 go to the
        // pickups, each with its full sequence length; sprite7's clones later switch to sequences
        // 13 to 16 through setFrame.
        sprite1.setSprite(itemSprite, 0, frontBuffer.getSequenceLength(itemSprite, 0), null);
        sprite2.setSprite(itemSprite, 1, frontBuffer.getSequenceLength(itemSprite, 1), null);
        sprite3.setSprite(itemSprite, 2, frontBuffer.getSequenceLength(itemSprite, 2), null);
        sprite4.setSprite(itemSprite, 3, frontBuffer.getSequenceLength(itemSprite, 3), null);
        sprite5.setSprite(itemSprite, 4, frontBuffer.getSequenceLength(itemSprite, 4), null);
        sprite6.setSprite(itemSprite, 5, frontBuffer.getSequenceLength(itemSprite, 5), null);
        sprite7.setSprite(itemSprite, 6, frontBuffer.getSequenceLength(itemSprite, 6), null);
        pickup0.setSprite(itemSprite, 7, frontBuffer.getSequenceLength(itemSprite, 7), null);
        pickup1.setSprite(itemSprite, 11, frontBuffer.getSequenceLength(itemSprite, 11), null);
        pickup2.setSprite(itemSprite, 8, frontBuffer.getSequenceLength(itemSprite, 8), null);
        pickup3.setSprite(itemSprite, 9, frontBuffer.getSequenceLength(itemSprite, 9), null);
        pickup4.setSprite(itemSprite, 10, frontBuffer.getSequenceLength(itemSprite, 10), null);
        // define bg animations
        waveBackground.speed = 50;
        waveBackground.offsetY = 0;
        waveBackground.maxSpeed = 40;
        waveBackground.speed = 40;
        waveBackground.frameCount = 40;        
        // create buttons
        view.spriteManager.createSprite(0, null, null, 50, GameView.screenHeight - 50, 50, 50, 5);
        view.spriteManager.createSprite(1, null, null, GameView.screenWidth-50, GameView.screenHeight - 50, 50, 50, 5);
        // load saved data
        GameView.rankDb.open();
        // The saved rankings supply the level in version and the running score in flags.
        GameView.rankDb.load(view.rankings);
        GameView.rankDb.close();
        level = view.rankings.version;
        score = view.rankings.flags;
        System.out.println(level + "load data" + score);
        // A save with no level yields a value below 1, which is raised to 1; the print above shows
        // the value before this clamp.
        if (level < 1) {
            level = 1;
        }
    }

    /**
     * Once per spawnInterval, picks a template by weight, places and aims it by its behavior, and
     * adds a clone to activeSprites; on other frames it only counts the cooldown down.
     */
    void spawnEnemy() {
        if (spawnCooldown < 1) {
            spawnCooldown = spawnInterval;
            // ranNum lies from 0 to spawnWeightSum - 1; with the weights from resetStage that is 0
            // to 121.
            int ranNum = view.timedRandom.nextInt(spawnWeightSum);
            int sprIndex = 0;
            int ranOffset = 0;
            // pick a sprite by its spawn weight
            while (true) {
                if (sprIndex >= spawnPool.size()) {
                    sprIndex = ranOffset;
                    break;
                }
                // Cumulative scan: the first template whose running total reaches ranNum wins. For
                // ranNum 55 the totals run 10, 20, 30, 40, 50, 52, 82, so pickup0 at index 6 is
                // chosen.
                ranOffset += spawnPool.get(sprIndex).spawnWeight;
                if (ranNum <= ranOffset) {
                    break;
                }
                sprIndex++;
            }
            if (sprIndex > spawnPool.size()) {
                return;
            }            
            try {                      
                // Each spawn draws a new speed of 0.100 to 0.199 pixels per millisecond, replacing
                // the value resetStage set; behavior 4 then overrides it with 0.8.
                spawnPool.get(sprIndex).speed = (float) ((view.timedRandom.nextInt(100) + 100) * 0.001);
                switch (spawnPool.get(sprIndex).behavior) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        // Starts just below the screen at an x from 50 to screenWidth - 51 and
                        // aims straight up to just above the top, so dx becomes 0.
                        spawnPool.get(sprIndex).setPosition(view.timedRandom.nextInt(GameView.screenWidth - 100) + 50, (int) (view.screenHeight + spawnPool.get(sprIndex).height));
                        spawnPool.get(sprIndex).setVelocityToward((int) spawnPool.get(sprIndex).posX, (int) -spawnPool.get(sprIndex).height);
                        break;
                    case 3:
                        // Item sprites get one of sequences 13 to 16, which doubles as the itemId
                        // checked on collision.
                        spawnPool.get(sprIndex).setFrame(13 + view.timedRandom.nextInt(4));
                        spawnPool.get(sprIndex).setPosition(view.timedRandom.nextInt(GameView.screenWidth - 100) + 50, (int) (view.screenHeight + spawnPool.get(sprIndex).height));
                        spawnPool.get(sprIndex).setVelocityToward((int) spawnPool.get(sprIndex).posX, (int) -spawnPool.get(sprIndex).height);
                        break;
                    case 4:
                        // Behavior 4 crosses at 0.8 pixels per millisecond: a 40-pixel sprite on
                        // an 800-high screen covers 880 pixels in 1100 ms.
                        spawnPool.get(sprIndex).speed = 0.8f;
                        spawnPool.get(sprIndex).setPosition(view.timedRandom.nextInt(GameView.screenWidth - 100) + 50, (int) (view.screenHeight + spawnPool.get(sprIndex).height));
                        spawnPool.get(sprIndex).setVelocityToward((int) spawnPool.get(sprIndex).posX, (int) -spawnPool.get(sprIndex).height);
                        break;
                    case 5:
                        spawnPool.get(sprIndex).setPosition(view.timedRandom.nextInt(GameView.screenWidth - 100) + 50, (int) (view.screenHeight + spawnPool.get(sprIndex).height));
                        spawnPool.get(sprIndex).setVelocityToward((int) spawnPool.get(sprIndex).posX, (int) -spawnPool.get(sprIndex).height);
                        break;
                    case 6:
                        // An even chance to start above the top and head for a random x below the
                        // bottom, or to rise from below toward a random x above the top, so this
                        // path can be diagonal.
                        if (view.timedRandom.nextInt(100) < 50) {
                            spawnPool.get(sprIndex).setPosition(view.timedRandom.nextInt(GameView.screenWidth), (int) -spawnPool.get(sprIndex).height);
                            spawnPool.get(sprIndex).setVelocityToward(view.timedRandom.nextInt(GameView.screenWidth), (int) (view.screenHeight + spawnPool.get(sprIndex).height));
                        } else {
                            spawnPool.get(sprIndex).setPosition(view.timedRandom.nextInt(GameView.screenWidth), (int) (view.screenHeight + spawnPool.get(sprIndex).height));
                            spawnPool.get(sprIndex).setVelocityToward(view.timedRandom.nextInt(GameView.screenWidth), (int) -spawnPool.get(sprIndex).height);
                        }
                        break;
                    default:
                        Log.d("creat enemy", "what kind?" + sprIndex + " _ " + spawnPool.get(sprIndex).behavior);
                        break;
                }

                // The clone goes into the list so the template can be repositioned on the next
                // spawn, and the sort keeps the list in zOrder order.
                activeSprites.add(spawnPool.get(sprIndex).copy());
                Collections.sort(activeSprites, new ZOrderComparator());
            } catch (CloneNotSupportedException ex) {
                Logger.getLogger(WaterfallScene.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            // Counting down by frame time keeps the spawn rate independent of frame rate; a spawn
            // happens on the first frame the cooldown is below 1.
            spawnCooldown -= RenderThread.frameMillis;
        }

    }

    /**
     * Draws the top bar: a pause X at the left, score and remaining meters at the right, and a
     * heart bar driven by lives.
     */
    void drawHud(BitmapCanvas canvas) {

        // The 60-pixel bar covers the 60 by 55 corner that GAME_MAIN treats as the pause button.
        canvas.setColor(0xCC000000);
        canvas.fillRect(0, 0, GameView.screenWidth, 60);
        canvas.setColor(Color.WHITE);
        canvas.setFont(40, 1);
        canvas.drawText("X", 10, 30, 4);
        canvas.setFont(20, 1);
        // %8d pads the score to eight characters; addScore keeps it at most 999999.
        canvas.drawText(String.format("SCORE %8d", score), GameView.screenWidth - 10, 5, 2);        
        // Same meter figure as on the failure panel: at level 1 the goal is 80000, so the HUD
        // starts at 800m.
        int finalDist = goalDistance - distance;
        finalDist /= 100;
        if (finalDist < 0) finalDist = 0;        
        canvas.drawText(String.format("LEFT %8dm", finalDist), GameView.screenWidth - 10, 35, 2);
        // heart bar
        canvas.drawRegion(lifeImage, 50, 0, lives, 57, 0, 0);
    }

    /**
     * Sets up a fresh stage: places the player, slows the backdrop, configures every template,
     * refills spawnPool and totals its weights, and derives lives, goal and spawn interval from
     * level. render() calls it from GAME_START before any spawn.
     */
    public void resetStage() {
        player.setPosition(GameView.centerX, GameView.centerY);
        player.behavior = 0;
        player.zOrder = 2;
        waveBackground.accel = 0.2f;
        waveBackground.speed = 0.2f;
        waveBackground.phase = 0;
        waveBackground.amplitude = GameView.centerY;
        waveBackground.offsetY = 0;
        waveBackground.maxSpeed = 30;
        waveBackground.frameCount = 28;
        // The backdrop moves up 0.1 pixels per millisecond, wrapping through update() case 1.
        sprite0.dy = -0.1f;
        sprite0.behavior = 1;
        sprite0.zOrder = 0;
        // The dx, dy and speed set here for spawnable templates are starting values only;
        // spawnEnemy replaces speed and setVelocityToward replaces dx and dy at every spawn.
        sprite1.dx = 10;
        sprite1.dy = -5;
        sprite1.behavior = 2;
        sprite1.zOrder = 5;
        sprite1.scoreValue = 50;
        sprite1.lifeValue = 5;
        sprite3.dy = -5;
        sprite3.behavior = 2;
        sprite3.scoreValue = 50;
        sprite3.lifeValue = 5;                
        sprite4.dy = -5;
        sprite4.behavior = 2;
        sprite4.scoreValue = 100;
        sprite4.lifeValue = 5;
        sprite5.dy = -5;
        sprite5.behavior = 2;
        sprite5.scoreValue = 150;
        sprite5.lifeValue = 5;
        sprite6.dy = -5;
        sprite6.behavior = 2;
        sprite6.scoreValue = 150;
        sprite6.lifeValue = 5;
        // sprite7 is the item template: behavior 3 and zOrder 20 draw it above every other sprite,
        // and spawnEnemy gives it an item sequence.
        sprite7.dx = 10;
        sprite7.dy = -5;
        sprite7.zOrder = 20;
        sprite7.behavior = 3;
        // Hazards carry a negative lifeValue. pickup0 uses behavior 4, which GAME_MAIN never
        // hit-tests, and sits at zOrder 1.
        pickup0.dy = -20;
        pickup0.behavior = 4;
        pickup0.lifeValue = -50;
        pickup0.zOrder = 1; // behind player
        pickup1.behavior = 5;
        pickup1.dy = 30;
        pickup1.lifeValue = -50;
        pickup2.behavior = 6;
        pickup2.dy = -5;
        pickup2.dx = -5;
        pickup2.zOrder = 10;
        pickup2.lifeValue = -30;
        pickup3.dy = 20;
        pickup3.behavior = 5;
        pickup3.lifeValue = -40;
        pickup4.dy = 20;
        pickup4.behavior = 5;
        pickup4.lifeValue = -40;
        // add player
        activeSprites.clear();
        // The player object itself, not a copy, goes into the list, so the steering code in
        // render() and the sprite loop act on one object.
        activeSprites.add(player);
        // Weights total 122: an item (weight 2) comes up about 1 time in 61 and pickup0 (30) about
        // 1 time in 4.
        sprite1.spawnWeight = 10;
        sprite3.spawnWeight = 10;
        sprite4.spawnWeight = 10;
        sprite5.spawnWeight = 10;
        sprite6.spawnWeight = 10;
        sprite7.spawnWeight = 2;
        pickup0.spawnWeight = 30;
        pickup1.spawnWeight = 10;
        pickup2.spawnWeight = 10;
        pickup3.spawnWeight = 10;
        pickup4.spawnWeight = 10;
        sprite1.speed = 5;
        sprite3.speed = 5;
        sprite4.speed = 5;
        sprite5.speed = 5;
        sprite6.speed = 5;
        sprite7.speed = 10;
        pickup0.speed = 30;
        pickup1.speed = 10;
        pickup2.speed = 10;
        pickup3.speed = 13;
        pickup4.speed = 13;
        // The order here is the scan order for spawnEnemy's weighted pick.
        spawnPool.clear();
        spawnPool.add(sprite1);        
        spawnPool.add(sprite3);
        spawnPool.add(sprite4);
        spawnPool.add(sprite5);
        spawnPool.add(sprite6);
        spawnPool.add(sprite7);
        spawnPool.add(pickup0);
        spawnPool.add(pickup1);
        spawnPool.add(pickup2);
        spawnPool.add(pickup3);
        spawnPool.add(pickup4);
        player.scale = 0.8f;
        player.targetScale = 0.8f;
        // Must be recomputed whenever the weights or the pool change, or spawnEnemy's draw range
        // no longer matches the pool.
        spawnWeightSum = 0;
        for (int i = 0; i < spawnPool.size(); i++) {
            spawnWeightSum += spawnPool.get(i).spawnWeight;
        }
        // Lives start at 110, so one -50 hazard leaves 60.
        lives = 110;
        distance = 0;
        spawnCooldown = 0;
        // Goal in milliseconds of play: level 1 gives 80000, or 80 seconds, and level 3 gives
        // 120000.
        goalDistance = 20000 * level+60000;
        // The spawn interval shrinks by 100 ms every three levels, down to 500: levels 1 and 2
        // give 1500, level 7 gives 1300, and level 30 and above give 500.
        spawnInterval = 1500 - ((level / 3) * 100 < 1000 ? ((level / 3) * 100) : 1000);
    }

    /**
     * Clamps lives to 0 to 300: 280 plus 55 gives 300, and 20 minus 50 gives 0.
     */
    void addLives(int amount) {
        lives += amount;
        if (lives > 300) {
            lives = 300;
        } else if (lives < 0) {
            lives = 0;
        }
    }

    /**
     * Clamps score to 0 to 999999, so a negative amount never drives it below zero.
     */
    void addScore(int amount) {
        score += amount;
        if (score > 999999) {
            score = 999999;
        } else if (score < 0) {
            score = 0;
        }
    }
}
