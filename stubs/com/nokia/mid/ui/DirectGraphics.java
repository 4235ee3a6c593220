/*
 * Here this is a final class with only fillPolygon, an even-odd scanline fill that alpha-blends
 * through drawRGB; Nokia's DirectGraphics is an interface that also declares drawImage,
 * drawPixels, getPixels and more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone's Nokia UI type of the same name, which no registry serves. It draws on
 * a MIDP Graphics and blends by alpha through drawRGB.
 */
public final class DirectGraphics
{
	private final Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	/**
	 * Fills the polygon of n points, taken from xs and ys from the given offsets, with an ARGB
	 * colour. Each pixel row is filled between its edge crossings (even-odd rule), sampled at the
	 * row's centre, and only inside the clip.
	 */
	public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb)
	{
		int top = Integer.MAX_VALUE;
		int bottom = Integer.MIN_VALUE;
		for (int i = 0; i < n; ++i)
		{
			top = Math.min(top, ys[yOffset + i]);
			bottom = Math.max(bottom, ys[yOffset + i]);
		}
		int clipLeft = this.graphics.getClipX();
		int clipRight = clipLeft + this.graphics.getClipWidth();
		top = Math.max(top, this.graphics.getClipY());
		bottom = Math.min(bottom, this.graphics.getClipY() + this.graphics.getClipHeight());

		int[] crossings = new int[n];
		int[] row = new int[0];
		for (int y = top; y < bottom; ++y)
		{
			// Twice the row's centre, so the crossings stay in integers.
			int centre = y * 2 + 1;
			int count = 0;
			for (int i = 0; i < n; ++i)
			{
				int j = (i + 1) % n;
				int x1 = xs[xOffset + i];
				int y1 = ys[yOffset + i] * 2;
				int x2 = xs[xOffset + j];
				int y2 = ys[yOffset + j] * 2;
				if ((y1 <= centre) != (y2 <= centre))
				{
					crossings[count++] = x1 + (centre - y1) * (x2 - x1) / (y2 - y1);
				}
			}

			// Insertion sort: a polygon has few crossings per row.
			for (int i = 1; i < count; ++i)
			{
				int x = crossings[i];
				int k = i - 1;
				for (; k >= 0 && crossings[k] > x; --k)
				{
					crossings[k + 1] = crossings[k];
				}
				crossings[k + 1] = x;
			}

			for (int i = 0; i + 1 < count; i += 2)
			{
				int left = Math.max(crossings[i], clipLeft);
				int width = Math.min(crossings[i + 1], clipRight) - left;
				if (width <= 0)
				{
					continue;
				}
				if (row.length < width)
				{
					row = new int[width];
					for (int k = 0; k < width; ++k)
					{
						row[k] = argb;
					}
				}
				this.graphics.drawRGB(row, 0, width, left, y, width, 1, true);
			}
		}
	}
}
