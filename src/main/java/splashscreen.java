import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen with a progress bar. It moves to the menu after 3 s or on any key.
 */
public class splashscreen extends Effects.FullScreen {

	public Image splashScreen;

	public Timer menuTimer;

	public Timer updateTimer;

	int state;

	private class UpdateTask extends TimerTask {

		public void run() {
			try {
				// Runs every 500 ms. Bar width is state*(w/8), so it fills the width after 8 ticks
				// (4 s).
				state++;
				if (splashscreen.this.isShown()) {
					splashscreen.this.repaint();
				}
			} catch (Exception e) {
			}

		}
	}

	private class MenuTask extends TimerTask {
		
		public void run() {
			try {
				if (GameMidlet.instance.menuScreen != null) {
					GameMidlet.instance.setDisplayable(GameMidlet.instance.menuScreen);
					GameMidlet.instance.menuScreen.showMenu();
					// The splash is not shown again, so its progress bar timer ends here.
					updateTimer.cancel();
				} else {
					// Retries every 500 ms until the menu screen exists.
					menuTimer.schedule(new MenuTask(), 500);
				}
			} catch (Exception e) {
			}
		}
	}

	public splashscreen() {
		splashScreen = GameMidlet.getImage("splash2");
		if (splashScreen == null) {
			splashScreen = GameMidlet.getImage("splash");
		}

		state = 0;
		updateTimer = new Timer();
		updateTimer.scheduleAtFixedRate(new UpdateTask(), 500, 500);
	}

	public void keyPressed(int key) {

		try {
			// menuTimer is null if a key comes before the first paint; that exception is caught.
			// Cancelling stops a pending MenuTask from showing the menu a second time.
			menuTimer.cancel();
		} catch (Exception e) {

		}
		try {
			if (GameMidlet.instance.menuScreen != null) {
				GameMidlet.instance.setDisplayable(GameMidlet.instance.menuScreen);
				GameMidlet.instance.menuScreen.showMenu();
				updateTimer.cancel();
			} else {
				// the old timer was cancelled above and cannot be reused
				menuTimer = new Timer();
				menuTimer.schedule(new MenuTask(), 500);
			}
		} catch (Exception ex) {
			System.err.println("keypressed");
			ex.printStackTrace();
		}
	}

	protected void paint(Graphics g) {

		// The 3 s delay starts at the first paint, not at construction.
		if (menuTimer == null) {
			menuTimer = new Timer();

			menuTimer.schedule(new MenuTask(), 3000);
		}
		paintSplash(g);
	}

	private void paintSplash(Graphics g) {
		try {
			int w = getWidth();
			int h = getHeight();
			if (h == 146)
				h = 160;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, w, h);
			g.drawImage(splashScreen, w / 2, h / 2, Graphics.VCENTER
					| Graphics.HCENTER);

			// progress bar along the bottom edge
			g.setColor(0xE5, 0x65, 0x00);
			// With w=176, each tick adds 22 px; by the 3 s switch, state is about 6, giving 132
			// px.
			g.fillRect(0, h - 10, state * (w / 8), 10);
			
		} catch (Exception ex) {
			System.err.println("Paint");
			ex.printStackTrace();
		}
	}
}
