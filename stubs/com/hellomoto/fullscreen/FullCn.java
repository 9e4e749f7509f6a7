/*
 * Stand-in for the phone maker's full-screen canvas, which no package registry serves. Written
 * from its one caller, GameScreen: a plain MIDP Canvas that hands each key code on to
 * KEYPRESSED / KEYRELEASED.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

	protected void keyPressed(int code) {
		KEYPRESSED(code);
	}

	protected void keyReleased(int code) {
		KEYRELEASED(code);
	}

	protected abstract void KEYPRESSED(int code);

	protected abstract void KEYRELEASED(int code);
}
