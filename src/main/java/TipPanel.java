/*
 * Reads the tip strings and the panel image once, at construction, into private fields.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The game's tips and their panel image.
 */
public final class TipPanel
{
	private String[] tips;
	private Image image;

	/**
	 * The data file holds a byte count, then that many UTF strings.
	 */
	public TipPanel(String dataPath, String imagePath) throws IOException
	{
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(dataPath));
		// The count is a signed byte, so a file holds at most 127 tips.
		this.tips = new String[in.readByte()];
		for (int i = 0; i < this.tips.length; ++i)
		{
			this.tips[i] = in.readUTF();
		}
		in.close();
		this.image = Image.createImage(imagePath);
	}
}
