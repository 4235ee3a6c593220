/*
 * Holds one image cut into equal frames and draws a single frame by shifting the whole image under
 * a clip the size of one frame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames, in rows and columns.
 */
public final class SpriteImage
{
	public int frameWidth;
	public int frameHeight;
	private Image image;

	public SpriteImage(String path, int frameWidth, int frameHeight) throws IOException
	{
		this.image = Image.createImage(path);
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	/**
	 * Draws the frame at row and column, both counted from 1, with its top left at (x, y), and
	 * leaves the clip at the whole screen.
	 */
	public void drawFrame(Graphics g, int x, int y, int row, int column)
	{
		g.setClip(x, y, this.frameWidth, this.frameHeight);
		// Example: with frameWidth 16, column 3 draws the image 32 px left of x, so the third
		// frame falls inside the clip.
		g.drawImage(this.image, x - (column - 1) * this.frameWidth, y - (row - 1) * this.frameHeight, 0);
		// The clip is reset to the full screen, so any clip the caller had set is lost after each
		// frame.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
}
