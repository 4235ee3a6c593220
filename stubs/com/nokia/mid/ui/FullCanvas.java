/*
 * Nokia's FullCanvas also defines soft-key codes and throws IllegalStateException on commands;
 * this stub only turns on full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI class of the same name, which no registry serves: a canvas
 * that covers the whole screen, so the soft keys reach keyPressed.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		this.setFullScreenMode(true);
	}
}
