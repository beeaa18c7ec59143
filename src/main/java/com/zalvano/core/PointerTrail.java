/*
 * Keeps recent pointer positions as a flat list of x, y ints and paints them as a shrinking trail
 * over the canvas. addPoint is called from pointer events and paintTrail from every canvas paint,
 * and both are synchronized on the trail.
 */
package com.zalvano.core;

import javax.microedition.lcdui.Graphics;

import unnamed.IntList;

public final class PointerTrail {
	private IntList points;
	private int fadeTimer;
	private static final int MAX_POINTS = 50;

	public PointerTrail() {
		this.points = new IntList(MAX_POINTS);
		this.fadeTimer = 0;
	}

	public final synchronized void addPoint(int x, int y) {
		// The limit counts ints, so at most 25 points are kept; the oldest pair goes first.
		if (this.points.count() >= MAX_POINTS) {
			this.points.removeFirst(2);
		}
		this.points.add(x);
		this.points.add(y);
		this.fadeTimer = 15;
	}

	public final synchronized void paintTrail(Graphics g) {
		g.setColor(0xffff00);
		int size = this.points.count();
		int[] pts = this.points.toArray();
		int total = size;
		if (size > 0x02) {
			int spread = size / 0x03;
			int fadeFrom = spread << 1;
			int verticalOffset;
			int horizontalOffset;
			// Walks from the newest pair back; the pair's index in the list picks its marker size
			// by thirds.
			while (--size >= 0) {
				verticalOffset = pts[size];
				--size;
				horizontalOffset = pts[size];
				if (size >= fadeFrom) { // 1/3 close points
					g.fillRect(horizontalOffset, verticalOffset, 0x01, 0x01);
				} else if (size >= spread) { // 2/3 middle points
					g.fillRect(horizontalOffset, verticalOffset, 0x02, 0x01);
					g.fillRect(horizontalOffset, verticalOffset, 0x01, 0x02);
				} else { // 1/3 far points
					g.fillRect(horizontalOffset - 0x01, verticalOffset, 0x03,
							0x01);
					g.fillRect(horizontalOffset, verticalOffset - 0x01, 0x01,
							0x03);
				}
			}
			// Each paint drops total / 8 pairs from the oldest end, and at least one: 24 ints lose
			// 6 and 4 ints lose 2, so at least one point always remains for the fade below.
			spread = total >> 3;
			this.points.removeFirst(spread > 0 ? spread << 1 : 0x02);
		} else if (size > 0 && this.fadeTimer >= 0) {
			int y = pts[1];
			int x = pts[0];
			// Once only one point is left, it is drawn for 16 more paints, with a cross that grows
			// when the count reaches 9 and again at 4.
			size = --this.fadeTimer;
			if (size >= 10) { // Last point, with small indication
				g.fillRect(x - 0x01, y, 0x03, 0x01);
				g.fillRect(x, y - 0x01, 0x01, 0x03);
			} else if (size >= 5) { // Last point, with bigger indication
				g.fillRect(x - 0x02, y, 0x05, 0x01);
				g.fillRect(x, y - 0x02, 0x01, 0x05);
			} else { // Last point, with biggest indication
				g.fillRect(x - 0x04, y, 0x09, 0x01);
				g.fillRect(x, y - 0x04, 0x01, 0x09);
			}
		}
	}
}
