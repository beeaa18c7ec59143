/*
 * Entry point of the MIDlet. The constructor registers the static instance, makes sure
 * Piece.scratchCard exists and builds MainGameCanvas, and the platform's start, pause and destroy
 * callbacks are forwarded to it. It also creates the GameCanvas for a GameCore and paints the
 * shared bottom bar from the static sizes in GameSettings and the labels held by the passed
 * GameSettings object.
 */
package com.zalvano.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import unnamed.ImageManager;
import unnamed.MainGameCanvas;
import unnamed.Piece;

public class IOnlineMidlet extends MIDlet {
	public static boolean SMALL_MEM = false;
	public static boolean BLACKBERRY = false;
	public static IOnlineMidlet instance;
	public MainGameCanvas demo;

	public IOnlineMidlet() {
		instance = this;
		// Created only once, so a later construction keeps the existing object.
		if (Piece.scratchCard == null) {
			Piece.scratchCard = new Piece();
		}
		demo = new MainGameCanvas(this);

	}

	public GameCanvas getCanvasInstance(GameCore g) {
		return new GameCanvas(g);
	}

	protected void startApp() {
		demo.resumeGame();
	}

	protected void pauseApp() {
		demo.pauseGame();
	}

	protected void destroyApp(boolean unconditional) {
		demo.destroyGame();
	}

	public String getNetworkInfor() {
		return "";
	}

	public void paintBottomBar(Graphics g, GameSettings f) {
		int y = GameSettings.barY;
		// Centres text vertically in the bar: with barHeight 20 and a 12-pixel font, textY is barY
		// + 4.
		int textY = y + ((GameSettings.barHeight - (Effect.font.getHeight())) >> 1);
		g.setColor(0x000000);
		g.drawLine(0, y, GameSettings.screenWidth, y);
		g.setColor(0xEB1C24);
		y++;
		g.fillRect(0, y, GameSettings.screenWidth, 1);
		g.setColor(0xAB0000);
		y++;
		g
				.fillRect(0, y, GameSettings.screenWidth,
						GameSettings.barHeight);

		int x = GameSettings.screenWidth - 2;
		int h = GameSettings.barHeight - 3;

		// one corner image, rotated into each of the four corners
		g.drawImage(ImageManager.bottomImage, 1, y, Graphics.TOP | Graphics.LEFT);
		// x + 1 is screenWidth - 1, so the right-hand corners end one pixel in from the edge,
		// matching the left ones drawn at x = 1.
		g.drawRegion(ImageManager.bottomImage, 0, 0, ImageManager.bottomImage.getWidth(),ImageManager.bottomImage.getHeight(),Sprite.TRANS_ROT90,
				 x + 1, y, Graphics.TOP | Graphics.RIGHT);
		
		g.drawRegion(ImageManager.bottomImage, 0, 0, ImageManager.bottomImage.getWidth(),ImageManager.bottomImage.getHeight(),Sprite.TRANS_ROT180,
				  x + 1, y + h, Graphics.BOTTOM
						| Graphics.RIGHT);
		
		
		g.drawRegion(ImageManager.bottomImage, 0, 0, ImageManager.bottomImage.getWidth(),ImageManager.bottomImage.getHeight(),Sprite.TRANS_ROT270,
				1, y + h, Graphics.BOTTOM| Graphics.LEFT);
		
		// Two short dividers at one and two thirds of the width, half the bar tall and starting a
		// quarter of the way down.
		x = GameSettings.screenWidth / 3;
		h = GameSettings.barY + (GameSettings.barHeight >> 2) + 1;
		g.setColor(0xEB1C24);
		g.fillRect(x, h, 1, (GameSettings.barHeight >> 1));
		g.fillRect(x << 1, h, 1, (GameSettings.barHeight >> 1));

		g.setColor(0xffff00);
		x = ImageManager.bottomImage.getWidth();
		if (f.leftLabel != null) {
			Effect.font.drawString(f.leftLabel, x, textY, Graphics.TOP | Graphics.LEFT, g);
		}

		if (f.rightLabel != null) {
			Effect.font.drawString(f.rightLabel, GameSettings.screenWidth - x, textY,
					Graphics.TOP | Graphics.RIGHT, g);
		}

		if (f.showHint) {
			// While showHint is set, hintOffset runs from 16 down to -8 and then wraps, one step
			// per paint, and the centre label is drawn only at 0 and above, so it shows for 17 of
			// every 25 paints and blinks; with showHint off the offset stays 0 and the label is
			// always drawn.
			if (f.hintOffset <= -8) {
				f.hintOffset = 16;
			} else {
				f.hintOffset--;
			}
		} else {
			f.hintOffset = 0;
		}
		if (f.centerLabel != null && f.hintOffset >= 0) {
			Effect.font.drawString(f.centerLabel, GameSettings.screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER,
					g);
		}
	}

	public void initBottomHeight() {
	}

}
