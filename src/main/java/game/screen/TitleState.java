package game.screen;

import android.os.Handler;

import com.game.waterfall.GameView;
import com.game.waterfall.Scene;

import game.core.BitmapCanvas;
import game.core.DrawState;
import game.core.KeyState;

public class TitleState extends Scene {
    public TitleState(GameView gv, Handler h) {
        super();
        attach(gv, h);
        reset();
    }
    @Override
    public void release() {
        view.sheets.clear();
        view.textures.clear();
        view.spriteManager.clear();
        frontBuffer.restoreCanvas();
        backBuffer.restoreCanvas();
    }
    @Override
    public void resume() {
    }
    @Override
    public boolean render() {
        // render runs a small state machine. The first call only moves S_INIT to S_TITLE and
        // returns false. Every later call redraws the title screen and returns true.
        switch(state) {
            case S_INIT:
                state = Phase.S_TITLE;
                return false;
            case S_TITLE:
                frontBuffer.setColor(0xff0000ff);
                frontBuffer.fillRect(0,0,GameView.screenWidth, GameView.screenHeight);
                frontBuffer.setColor(0xffffffff);
                frontBuffer.setFont(30.0F, 1.0F);
                frontBuffer.drawWrappedText(view.subtitle, 10, 10, GameView.screenWidth - 20, 0xffffffff, 30);
                frontBuffer.drawText("화면을 터치하면 종료합니다.", GameView.centerX, GameView.screenHeight - 5,  9);
                KeyState sl = view.inputState;
                KeyState.KeySlot k = sl.slots[0];
                // Slot 0 held ends the game. This screen draws no sprites, so onTouch never runs
                // here to clear slot 0, and a touch sets it.
                if(k.held) {
                    view.game.finish();
                }
                break;
            default:
                break;
        }
        return true;
    }
    @Override
    public void onPause() {}
    @Override
    public void onTouch(DrawState ip) {
        int key = ip.index;
        KeyState sl = view.inputState;
        KeyState.KeySlot k = sl.slots[5];
        // While slot 5 is still held, new touches are ignored. Only one pending touch is recorded,
        // with its index kept in buttonId, until whoever reads slot 5 releases it.
        if(k.held) {
            return;
        }
        ip.blendMode = BitmapCanvas.dstOutMode;
        sl.slots[0].held = false;
        k.held = true;
        k.buttonId = key;
    }
    /**
     * Returns the state machine to S_INIT, so the next render call returns false once before
     * the title is drawn.
     */
    public void reset() {
        state = Phase.S_INIT;
        frontBuffer.restoreCanvas();
        backBuffer.restoreCanvas();
        this.frameCount = 0;
        this.ready = true;
    }
    public enum Phase {
        APP_INIT,
        S_INIT,
        S_START,
        S_TITLE,
        S_MAINMENU,
        S_GROUPMENU,
        S_GAMEMENU,
        S_RANKMENU,
        S_OPTIONMENU,
        S_SELECTCHAR,
        S_MAIN,
        S_END,
        S_MAX
    };
    public Phase state;
}
