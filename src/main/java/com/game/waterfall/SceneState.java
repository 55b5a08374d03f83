/*
 * Holds a value, a text and a counter tied to one GameView, created in its constructor.
 */
package com.game.waterfall;

public class SceneState {

	int value=0;
	String text="";
	int count=0;
	GameView view;
	
	
	
	
	SceneState(GameView view) {
		this.view=view;
	}
	
	

	
}
