/*
 * Runs the title screen as a state machine on logoPhase. loadAssets loads the textures and sprites
 * and sets the start phase, and each render call draws one frame for the current phase and may
 * move it on. The inherited frameCount adds RenderThread.frameMillis per frame to time the fades,
 * and ready marks whether the logo fade is still running. onTouch only records the touched zone in
 * input slot 5; render in LOGO_TITLE acts on it and clears it. rankings.rankMax doubles as the
 * quality setting and is saved through rankDb whenever it is toggled.
 */
package com.game.waterfall;

import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import game.core.BitmapCanvas;
import game.core.DrawState;
import game.core.KeyState.KeySlot;
import game.core.Texture;
import net.NetListener;

/**
 * Title scene: fades in the logo, then scrolls the waterfall behind the title menu or the rank
 * list. Each call to render draws one frame and may change the phase.
 */
public class LogoScene extends Scene
{
	Texture logoImage;
	Texture waterfallImage;
	Texture titleTop;
	Texture titleBottom;
	/**
	 * Waterfall scroll offset, kept in 0 to 110 by the modulo in render; speed is added to it each
	 * frame.
	 */
	float scrollY;
	float speed;
	public LogoPhase logoPhase;
	
	/**
	 * render handles APP_INIT, LOGO_INIT, LOGO_TITLE and LOGO_RANK; the other phases fall to the
	 * default branch and draw nothing.
	 */
	public enum LogoPhase
	{
		APP_INIT,
		LOGO_INIT,
		LOGO_START,
		LOGO_TITLE,
		LOGO_MAIN,
		LOGO_RANK,
		WAIT_INIT,
		LOGO_END,
		LOGO_MAX;
	}
	
	public LogoScene(GameView view,Handler handler_)
	{
		// loadAssets reads view and the buffers, so it runs after attach.
		attach(view,handler_);
		loadAssets();
	}
	
	/**
	 * Drops what loadAssets set up and mutes sound; resume turns sound back on.
	 */
	@Override
	public void release()
	{
		// Drops the scene's texture references and then clears the shared sheet and texture stores
		// and every sprite, so nothing loaded for this scene is kept.
		logoImage = null;
		waterfallImage = null;
		titleTop = null;
		titleBottom = null;
		view.sheets.clear();
		view.textures.clear();

		view.spriteManager.clearAll();
		
		view.sound.disable();
		Log.d("logo","end");
	}

	@Override
	public void resume()
	{
		view.sound.enable();
	}
	
	@Override
	public boolean render()
	{		
		switch(logoPhase)
		{
		case APP_INIT:
			// Runs once at start; it resets the timer and sets ready so LOGO_INIT begins its fade
			// on the next frame.
			view.postAdContent(null,"YOUR_AD_PUBLISHER_ID");
			frameCount = 0;
			ready = true;
			logoPhase = LogoPhase.LOGO_INIT;
			break;
		case LOGO_INIT:
			frontBuffer.setColor(0xffffffff);
			frontBuffer.fillRect(0,0,GameView.screenWidth,GameView.screenHeight);
			if(ready)
			{
				// Fades the logo in over 500 of frame time: alpha is 255*frameCount/500, so 250
				// gives 127. Once frameCount reaches 500, ready is cleared and the next call falls
				// through to the setup below.
				frontBuffer.setAlpha(255 * frameCount / 500);
				if(frameCount < 500)
					frameCount += RenderThread.frameMillis;
				else
				{
					frameCount = 0;
					ready = false;
				}
				frontBuffer.drawTextureAt(logoImage,GameView.centerX,GameView.centerY,5);
				frontBuffer.setAlpha(255);
				return true;
			}
			// Runs once after the fade: starts the menu music and resets the scroll so the
			// waterfall starts slowly.
			view.sound.playMusic(0,R.raw.common_menu,-1);
			frameCount = 0;
			logoPhase = LogoPhase.LOGO_TITLE;
			scrollY = 0;
			speed = 1;
			frontBuffer.drawTextureAt(logoImage,GameView.centerX,GameView.centerY,5);
			frontBuffer.setAlpha(255);
			return true;
		case LOGO_TITLE:
			//  ------------------- draw WaterFall ------------------
			scrollY = (scrollY+speed)%110;
			// speed grows 1.2 times per frame from 1 and stops once it passes 30, at about 31.9 on
			// the 19th frame. Because scrollY wraps at 110, both waterfall copies repeat every 110
			// pixels of travel.
			if(speed < 30) speed = (float)(speed*1.2);
			frontBuffer.drawTexture(waterfallImage,GameView.centerX, -110+scrollY,1);
			frontBuffer.drawTexture(waterfallImage,GameView.centerX, 440+scrollY,1);
			//  ------------------- draw Title ----------------------
			if(frameCount < 1000)
			{
				// For the first 1000 the title fades in and rises by 255*frameCount/2000, about
				// 127 at 1000. That matches the fixed 127 used in the else branch, so the title
				// does not jump.
				frontBuffer.setAlpha(255 * frameCount / 1000);
				frontBuffer.drawTextureAt(titleTop,GameView.centerX,GameView.centerY -100-(255 * frameCount / 2000),5);
				frontBuffer.drawTextureAt(titleBottom,GameView.centerX,GameView.centerY +100-(255 * frameCount / 2000),5);
				frontBuffer.setAlpha(255);
				frameCount += RenderThread.frameMillis;
			}
			else
			{
				frontBuffer.drawTextureAt(titleTop,GameView.centerX,GameView.centerY -100-127,5);
				frontBuffer.drawTextureAt(titleBottom,GameView.centerX,GameView.centerY +100-127,5);
				// The touch slot is read only in this branch, so a touch made during the fade
				// waits in slot 5 until the fade ends.
				view.spriteManager.drawSprite(frontBuffer,0);
				view.spriteManager.drawSprite(frontBuffer,1);
				view.spriteManager.drawSprite(frontBuffer,2);
				view.spriteManager.drawSprite(frontBuffer,30);
				//  ------------------- Key Events -----------------
				KeySlot[] slots = view.inputState.slots;
				KeySlot slot0,slot1;
				// onTouch stores the touched zone index in buttonId. Cases 0, 1, 2 and 30 match the
				// sprite ids added in loadAssets.
				slot0 = slots[5];
				if(slot0.held) 
				{
					switch(slot0.buttonId)
					{
					case 0:
						GameView.renderThread.startEvent(RenderThread.EventType.EVT_GAME1);
						break;
					case 1:
						// The phase switches to LOGO_RANK before the rank activity opens, so the
						// rank list draws on the next render.
						frameCount = 0;
						ready = true;
						logoPhase = LogoPhase.LOGO_RANK;
						view.game.openRankActivity(view.appName,view.appVersion,0,view.rankings.selectedRank,view.rankings.playerName,"BGID","2131230873");
						break;
					case 2:
						view.game.finish();
						break;
					case 30:
						// toggle between high and low quality
						if(view.rankings.rankMax == 0)
						{
                            // rankMax 0 means high quality. Switching to 1 turns both paint flags
                            // off and swaps sprite 30 to the low image, with parent and animation
                            // pointing at the same new texture.
                            view.rankings.rankMax = 1;
        					frontBuffer.configurePaint(false, false);
                            view.spriteManager.sprites[30].parent = frontBuffer.loadTexture(R.drawable.low,view.textures);
                            view.spriteManager.sprites[30].animation = view.spriteManager.sprites[30].parent;
                        }
                        else
                        {
        					frontBuffer.configurePaint(true, true);
                            view.rankings.rankMax = 0;
                            view.spriteManager.sprites[30].parent = frontBuffer.loadTexture(R.drawable.high,view.textures);
                            view.spriteManager.sprites[30].animation = view.spriteManager.sprites[30].parent;
                        }
                        // Saves the whole rankings object so the setting persists; loadAssets
                        // reads it to pick sprite 30's image.
                        view.rankDb.open();
                        view.rankDb.save(view.rankings);
                        view.rankDb.close();
						break;
					}
					// The sound, sprite reset and clearing of held run for any buttonId, including
					// one that no case matches. Returning false ends the frame early and skips the
					// site text.
					view.sound.playSound(R.raw.waterfallaction_select);
					view.spriteManager.ready = false;
					slot0.held = false;
					return false;
				}
				// Runs the same actions for the keys 1, 2 and 3, without the sound or the early
				// return. Clearing held makes one press act once.
				slot1 = slots[7];
				if(slot1.held)
				{
					// Here slot1.x holds a key code, not a position.
					switch(slot1.x)
					{
					case KeyEvent.KEYCODE_1:
						GameView.renderThread.startEvent(RenderThread.EventType.EVT_GAME1);
						break;
					case KeyEvent.KEYCODE_2:
						ready = true;
						frameCount = 0;
						logoPhase = LogoPhase.LOGO_RANK;
						view.game.openRankActivity(view.appName,view.appVersion,0,view.rankings.selectedRank,view.rankings.playerName,"BGID","2131230873");
						break;
					case KeyEvent.KEYCODE_3:
						// toggle between high and low quality
						if(view.rankings.rankMax == 0)
						{
                            view.rankings.rankMax = 1;
        					frontBuffer.configurePaint(false, false);
                            view.spriteManager.sprites[30].parent = frontBuffer.loadTexture(R.drawable.low,view.textures);
                            view.spriteManager.sprites[30].animation = view.spriteManager.sprites[30].parent;
                        }
                        else
                        {
        					frontBuffer.configurePaint(true, true);
                            view.rankings.rankMax = 0;
                            view.spriteManager.sprites[30].parent = frontBuffer.loadTexture(R.drawable.high,view.textures);
                            view.spriteManager.sprites[30].animation = view.spriteManager.sprites[30].parent;
                        }
                        view.rankDb.open();
                        view.rankDb.save(view.rankings);
                        view.rankDb.close();
						break;
					}
					slot1.held = false;
				}
			}
			//  ------------------- site address ---------------------
			frontBuffer.paint.setFakeBoldText(true);
			frontBuffer.setFont(22, 1.0f);
			frontBuffer.setColor(0xffffffff);
			frontBuffer.drawText("www.studio.example",GameView.centerX,GameView.screenHeight-15, 9);
			frontBuffer.paint.setFakeBoldText(false);
			frontBuffer.setColor(0xff0000ff);
			frontBuffer.drawText("www.studio.example",GameView.centerX,GameView.screenHeight-15, 9);
			
			break;
		case LOGO_RANK:
			// ------------------- draw WaterFall ------------------
			scrollY = (scrollY+speed)%110;
			if(speed < 30) speed = (float)(speed*1.2);
			frontBuffer.drawTexture(waterfallImage,GameView.centerX, -110+scrollY,1);
			frontBuffer.drawTexture(waterfallImage,GameView.centerX, 440+scrollY,1);
			frontBuffer.setColor(0xcc000000);
			// A dark 400 by 500 panel is centered on screen; the ten rows step 35 pixels from
			// centerY-160 down to centerY+155.
			frontBuffer.drawRoundRect(GameView.centerX-200, GameView.centerY-250, 400, 500, 10, 10, Paint.Style.FILL);
			frontBuffer.setColor(0xffffffff);
			frontBuffer.setFont(40, 1.0f);
			frontBuffer.drawText("RANK LIST",GameView.centerX,GameView.centerY-250,1);
			frontBuffer.setFont(25, 1.0f);
			for(int i=0;i<10;i++)
				frontBuffer.drawText(view.rankings.describeRank(i),GameView.centerX-190,GameView.centerY-160+35*i,0);
			//  ------------------- Key Events -----------------
			if(view.inputState.slots[2].held)
			{
				// Slot 2 returns to the title with frameCount at 1000, so the fade is skipped and
				// the menu shows at once; held is not cleared here.
				ready = true;
				frameCount = 1000;
				logoPhase = LogoPhase.LOGO_TITLE;
				view.sound.playSound(R.raw.waterfallaction_select);
			}
			return true;
		// LOGO_START, LOGO_MAIN, WAIT_INIT, LOGO_END and LOGO_MAX draw nothing and return true.
		default:
			break;
		}
		return true;
	}
	
	@Override
	public void onPause()
	{
		// Both pause and disable the sound; resume only re-enables it.
		view.sound.pause();
		view.sound.disable();
	}
	
	@Override
	public void onTouch(DrawState zone)	
	{
		int zoneId = zone.index;
		KeySlot slot;
		KeySlot[] slots = view.inputState.slots;
		
		if(slots[5].held) // 同時に二つ以上タッチしてもゴーストにならないようにする
			return ;
		// Clears slot 0 and marks the touched zone. render acts on the stored index.
		zone.blendMode = BitmapCanvas.dstOutMode;
		slots[0].held = false;
		slot = slots[5];
		slot.held = true;
		slot.buttonId = zoneId;
	}

	/**
	 * Each callback has an empty body, so net events passed to this listener change nothing.
	 */
	LogoListener listener = new LogoListener();

	public class LogoListener implements NetListener
	{
		@Override
		public void onDownload(String filename,byte[] data) {

		}

		@Override
		public void onUpload(String filename) {

		}

		@Override
		public void onTick(int count) {

		}

		@Override
		public void onTimeout() {

		}
	};

	public void loadAssets()
	{
		// Sets APP_INIT and ready first, so the first render posts the ad content and starts the
		// logo fade.
		logoPhase = LogoPhase.APP_INIT;
		ready = true;
		frontBuffer.restoreCanvas();
		backBuffer.restoreCanvas();
		logoImage = frontBuffer.loadTexture(R.drawable.waterfallaction_logo,view.textures);
		waterfallImage = frontBuffer.loadTexture(R.drawable.waterfallaction_waterfall,view.textures);
		titleTop = frontBuffer.loadTexture(R.drawable.waterfallaction_title_0,view.textures);
		titleBottom = frontBuffer.loadTexture(R.drawable.waterfallaction_title_1,view.textures);
		
		// Text sprites 0 to 2 sit 80 pixels apart, at screenHeight-230, -150 and -70; their ids
		// are the buttonId values render checks.
		view.spriteManager.createTextSprite(view,0,view.context.getString(R.string.waterfallaction_title1),40,0xffffffff,0xff000000,GameView.centerX,GameView.screenHeight-230,5);
		view.spriteManager.createTextSprite(view,1,view.context.getString(R.string.waterfallaction_title2),40,0xffffffff,0xff000000,GameView.centerX,GameView.screenHeight-150,5);
		view.spriteManager.createTextSprite(view,2,view.context.getString(R.string.waterfallaction_title3),40,0xffffffff,0xff000000,GameView.centerX,GameView.screenHeight-70,5);
		
        // Sprite 30 shows the current quality: the high image when rankMax is 0.
        if(view.rankings.rankMax == 0)
            view.spriteManager.initSprite(30,5,GameView.screenHeight-5,0,0,8,frontBuffer.loadTexture(R.drawable.high,view.textures));
        else
            view.spriteManager.initSprite(30,5,GameView.screenHeight-5,0,0,8,frontBuffer.loadTexture(R.drawable.low,view.textures));

        // resume at a previously requested phase
        if(GameView.renderThread.mode != 0)
        {
			// A nonzero renderThread.mode skips APP_INIT and the logo and repeats the title setup
			// from LOGO_INIT. restorePhase then picks the phase, and mode is reset to 0 so it
			// applies only once. If mode matches no phase, LOGO_TITLE stays.
			view.sound.playMusic(0,R.raw.common_menu,-1);
			frameCount = 0;
			logoPhase = LogoPhase.LOGO_TITLE;
			scrollY = 0;
			speed = 1;
			restorePhase(GameView.renderThread.mode);
			GameView.renderThread.mode = 0;
        }

		// Connects to the game server on port 8081 and uses the resolved address as the remote.
		view.netClient.connect("gs.studio.example",8081);
		view.netClient.setRemote(view.netClient.resolved);
	}

	/**
	 * mode is a LogoPhase ordinal, so 5 gives LOGO_RANK. A value outside the range leaves logoPhase
	 * unchanged.
	 */
	public void restorePhase(int mode)
	{
		// Scans the phases in order and stops at the first one whose ordinal equals mode.
		for(int i = 0; i < LogoPhase.values().length; i++)
		{
			if(LogoPhase.values()[i].ordinal() == mode)
			{
				logoPhase = LogoPhase.values()[i];
				break;
			}
		}
	}
}
