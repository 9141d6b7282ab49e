/*
 * Acts as the MIDlet entry point: construction shows the splash screen, then builds the menu
 * screen and loads its high scores and settings. A static instance lets quitApp shut the MIDlet
 * down from anywhere. pauseApp pauses and quick-saves the game screen held by the menu screen.
 * Static helpers load PNGs from /Images/ and cut rectangular regions out of a larger image.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	public splashscreen splashS;
	public MenuScreen menuScreen;

	public static GameMidlet instance;

	public GameMidlet()
	{
		splashS = new splashscreen();
		// Set here so static code such as quitApp can reach this MIDlet.
		instance = this;
		setDisplayable(splashS);
		menuScreen = new MenuScreen();
		menuScreen.hs = HighScores.loadHighScores();
		menuScreen.loadSettings();
	}

    public void startApp() {
    }

	public void setDisplayable(Displayable d)
	{
		Display.getDisplay(this).setCurrent(d);
	}

	public void pauseApp()
	{
		menuScreen.gameScreen.pause();
		menuScreen.gameScreen.quickSave();
	}

    public void destroyApp(boolean unconditional) {
		menuScreen.cleanUp();
    }

	public static void quitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public static Image getImage(String name)
	{
		// Stays null if the file cannot be read; for example, "ship" loads "/Images/ship.png".
		Image image = null;
		try
		{
			image = Image.createImage("/Images/" + name + ".png");
		}
		catch (IOException e)
		{
			System.out.println("Could not load image " + name + ".png");
		}

		return image;
	}

	public static Image grabSubImage(Image source, int x, int y, int width, int height)
	{
		try
		{
			Image ret = null;

			// Out-of-range regions give null; for example, x=30 with width=20 on a 40-pixel-wide
			// source.
			if (x + width > source.getWidth())
				return null;

			if (y + height > source.getHeight())
				return null;

			ret = Image.createImage(width, height);

			Graphics g = ret.getGraphics();
			// Drawing at (-x,-y) moves source point (x,y) onto the new image's origin, and
			// everything beyond width by height is clipped.
			g.drawImage(source, -x, -y, Graphics.LEFT | Graphics.TOP);
			return ret;
		}
		catch (Exception ex)
		{
			// Any other failure also gives null, such as createImage rejecting a zero or negative
			// size.
			return null;
		}
	}

	public static Image[] grabSubImages(Image source, int[][] rects)
	{
		try
		{
			Image[] ret = new Image[rects.length];
			// Each rect is {x, y, width, height}; one failed region makes the whole result null
			// rather than a partial array.
			for (int r = 0; r < rects.length; r++)
			{
				ret[r] = grabSubImage(source, rects[r][0], rects[r][1], rects[r][2], rects[r][3]);
				if (ret[r] == null)
					return null;
			}
			return ret;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

}
