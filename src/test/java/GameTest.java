/*
 * Boots the game MIDlet once under MicroEmulator with no window and checks it through JUnit,
 * reading its screens and fields directly. `start` fills the shared static fields; `play` writes a
 * quick save through SingleItemDB, continues it from the menu and stops the frame timer, so that
 * each `frame()` is one tick of the game. `state()` forces a fresh quick save and reads back its
 * first nine ints, which lets tests check score, level, misses and column. `sync` must run after
 * any screen change before `display.getCurrent()` is checked. Record stores, menu choices and
 * Effects flags carry over from one test to the next.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the MIDlet in MicroEmulator without a window and drives it as a user does. One MIDlet runs
 * for the whole class, so the tests go in name order: the splash first, Exit (destroyApp) last of
 * those that play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	// Indices in a saved game, in the order GameScreen.writeState writes them; the fallers (x, y,
	// path, phase, chute stage, chute counter, image) and the swimmers (x) follow.
	static final int LEVEL = 0, SCORE = 1, MISSES = 2, DIFFICULTY = 3, CATCHES = 4, COLUMN = 6,
			SWIMMERS = 8;

	// On the default 176x220 phone: groundY, and Santa's centre on columns 0 and 1 of four.
	static final int G = 199, COL0 = 21, COL1 = 62;

	/**
	 * Set once in `start` and shared by every test, so a test sees whatever screen, settings and
	 * stores the one before left.
	 */
	static GameMidlet midlet;
	static MenuScreen menu;
	static GameScreen game;
	static Display display;
	static Image screen;

	@BeforeClass
	public static void start() {
		// "--rms memory" keeps the record stores in memory, so QuickSave and HighScores start
		// empty on each run and don't touch the disk; the suite.properties system property names
		// the JAD properties.
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				"system", "GameMidlet", "--propertiesjad", System.getProperty("suite.properties") });
		// The MIDlet is reached through its static instance, and the menu and game screens through
		// it.
		midlet = GameMidlet.instance;
		menu = midlet.menuScreen;
		game = menu.gameScreen;
		display = Display.getDisplay(midlet);
		// Same size as the default phone, so G, COL0 and COL1 hold for frames painted here; pixel
		// checks read this image, not the phone's display.
		screen = Image.createImage(176, 220);
	}

	/** Waits until the phone has handled every screen change asked for so far. */
	static void sync() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs the runnable only after the display has handled the events queued
		// before it, so the latch opens once earlier setCurrent calls have taken effect.
		display.callSerially(done::countDown);
		// The five second limit turns a stuck display into a failed assertion instead of a hung
		// build.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** A pixel of what was last painted on the screen image. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Dropping the alpha byte lets tests compare plain 0xRRGGBB, e.g. 0xFFE56500 becomes
		// 0xE56500.
		return rgb[0] & 0xFFFFFF;
	}

	/** One frame of the game: paint runs its tick. */
	static void frame() {
		game.paint(screen.getGraphics());
	}

	static Vector commands(Displayable d) throws Exception {
		// getCommands is fetched with setAccessible, which lets tests see which commands a screen
		// offers right now.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(d);
	}

	static byte[] bytes(int... ints) throws Exception {
		// Each int becomes four big-endian bytes, the layout `state()` reads back with readInt;
		// bytes(0) is four zero bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		for (int i : ints)
			data.writeInt(i);
		return out.toByteArray();
	}

	/** The game as its quick save holds it. */
	static byte[] saved() {
		game.quickSave();
		return SingleItemDB.load("QuickSave");
	}

	static int[] state() throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved()));
		// Nine ints cover LEVEL through SWIMMERS; the faller and swimmer records after them are
		// not read.
		int[] s = new int[9];
		for (int i = 0; i < s.length; i++)
			s[i] = in.readInt();
		return s;
	}

	/**
	 * Continues a saved game from the menu; the phone's frame timer is then stopped (hideNotify),
	 * so that each frame() is one tick. The game comes back paused.
	 */
	static void play(int... save) throws Exception {
		SingleItemDB.save("QuickSave", bytes(save));
		menu.showMenu();
		sync();
		// Continue loads the store just written, so the game resumes from exactly these numbers.
		menu.commandAction(menu.continueComm, menu);
		sync();
		// Stops the phone's timer so nothing moves between the test's frame() calls.
		game.hideNotify();
		sync();
	}

	@Test
	public void job01StartShowsSplashThenMenu() throws Exception {
		assertSame(midlet.splashS, display.getCurrent());
		midlet.splashS.paint(screen.getGraphics());
		// At 1.2 s the splash is still up; by 4 s in total the menu has taken over.
		Thread.sleep(1200);
		assertSame(midlet.splashS, display.getCurrent());
		midlet.splashS.paint(screen.getGraphics());
		assertEquals(0xE56500, pixel(0, 215));
		Thread.sleep(2800);
		sync();
		assertSame(menu, display.getCurrent());

		midlet.setDisplayable(midlet.splashS);
		sync();
		// A key on the splash skips straight to the menu.
		midlet.splashS.keyPressed(Canvas.KEY_NUM1);
		sync();
		assertSame(menu, display.getCurrent());

		// The language file again, from a stream that hands out at most 100 bytes a read.
		ClassLoader pieces = new ClassLoader(null) {
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				try {
					byte[] b = getSystemResourceAsStream(name + ".class").readAllBytes();
					return defineClass(name, b, 0, b.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(getSystemResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 100));
					}
				};
			}
		};
		// Called by reflection because a class from this loader is not the test's LanguageLoader
		// type.
		Object loader = pieces.loadClass("LanguageLoader").newInstance();
		assertArrayEquals(menu.str, (Object[]) loader.getClass().getMethod("ReadLangFile", int.class)
				.invoke(loader, 36));
	}

	@Test
	public void job02MenuOffersContinueOnlyWithQuickSave() throws Exception {
		SingleItemDB.delete("QuickSave");
		menu.showMenu();
		sync();
		assertSame(menu, display.getCurrent());
		menu.paint(screen.getGraphics());
		assertEquals(0x7030A0, pixel(88, 88));
		assertEquals("New game", menu.newGameComm.getLabel());
		assertTrue(commands(menu).containsAll(Arrays.asList(menu.newGameComm, menu.instructionsComm,
				menu.highScoresComm, menu.settingsComm, menu.aboutComm, menu.quitComm)));
		// With no QuickSave store, the menu leaves Continue out.
		assertFalse(commands(menu).contains(menu.continueComm));

		SingleItemDB.save("QuickSave", bytes(0));
		menu.showMenu();
		assertTrue(commands(menu).contains(menu.continueComm));
	}

	@Test
	public void job03CatchNeedsLandingWindowAndArmsReach() throws Exception {
		// Four columns, 3 points a catch; three toys one frame above the ground: 14 px from Santa,
		// over column 1, and 15 px from Santa.
		play(0, 0, 0, 1, 0, 0, 0, 3, 0, COL0 + 14, G - 6, 0, 0, 4, 0, 0, COL1, G - 6, 0, 0, 4, 0, 0,
				COL0 + 15, G - 6, 0, 0, 4, 0, 0);
		game.keyPressed(Canvas.KEY_NUM5);
		frame();
		assertEquals(3, state()[SCORE]);
		game.keyPressed(Canvas.KEY_NUM6);
		assertEquals(6, state()[SCORE]);
		assertEquals(2, state()[CATCHES]);

		frame();
		frame();
		assertEquals(1, state()[SWIMMERS]);
		frame();
		frame();
		frame();
		assertEquals(0, state()[SWIMMERS]);
		assertEquals(1, state()[MISSES]);
	}

	@Test
	public void job03FiftiethCatchRaisesLevelAndForgivesMiss() throws Exception {
		// Level 1 with 49 catches and a miss; one catch under Santa makes 50, raising the level to
		// 2 and clearing the miss.
		play(1, 0, 1, 1, 49, 0, 0, 1, 0, COL0, G - 6, 0, 0, 4, 0, 0);
		game.keyPressed(Canvas.KEY_NUM5);
		frame();
		int[] s = state();
		assertEquals(50, s[CATCHES]);
		assertEquals(2, s[LEVEL]);
		assertEquals(0, s[MISSES]);
	}

	@Test
	public void job03PaintsOnALargerDisplay() throws Exception {
		play(0, 0, 0, 1, 0, 0, 0, 0, 0);
		Field w = GameScreen.class.getDeclaredField("screenWidth");
		Field h = GameScreen.class.getDeclaredField("screenHeight");
		w.setAccessible(true);
		h.setAccessible(true);
		// A 240x320 screen must paint without throwing; the finally puts 176x220 back so later
		// coordinates still fit.
		w.setInt(game, 240);
		h.setInt(game, 320);
		try {
			frame();
		} finally {
			w.setInt(game, 176);
			h.setInt(game, 220);
		}
	}

	@Test
	public void job03PlayStartsAtChosenSettingsAndMovesSanta() throws Exception {
		// Difficulty choice 0 saves as difficulty 2, and level choice 1 as level 2.
		menu.difficulty.setSelectedIndex(0, true);
		menu.level.setSelectedIndex(1, true);
		menu.commandAction(menu.newGameComm, menu);
		sync();
		assertSame(game, display.getCurrent());
		assertFalse(game.paused);
		int[] s = state();
		assertEquals(2, s[DIFFICULTY]);
		assertEquals(2, s[LEVEL]);
		for (int i = 0; i < 3; i++)
			game.keyPressed(Canvas.KEY_NUM6);
		assertEquals(2, state()[COLUMN]);
		// LEFT goes through getKeyCode, so the game action works as well as the number keys.
		game.keyPressed(game.getKeyCode(Canvas.LEFT));
		assertEquals(1, state()[COLUMN]);
	}

	@Test
	public void job04PauseStopsTheGame() throws Exception {
		play(0, 0, 0, 1, 0, 0, 0, 1, 0, COL1, 100, 0, 0, 4, 0, 0);
		assertTrue(game.paused);
		// The key that ends the pause doesn't move Santa too; he stays on column 0.
		game.keyPressed(Canvas.KEY_NUM6);
		assertFalse(game.paused);
		assertEquals(0, state()[COLUMN]);

		game.keyPressed(Canvas.KEY_NUM0);
		assertTrue(game.paused);
		byte[] before = saved();
		frame();
		// While paused, a frame changes nothing in the saved game, byte for byte; unpaused, the
		// toy at y 100 falls.
		assertArrayEquals(before, saved());
		game.keyPressed(Canvas.KEY_NUM0);
		frame();
		assertFalse(Arrays.equals(before, saved()));

		SingleItemDB.delete("QuickSave");
		// pauseApp writes the quick save itself, as the store was deleted just before.
		midlet.pauseApp();
		assertTrue(game.paused);
		assertNotNull(SingleItemDB.load("QuickSave"));
		game.keyPressed(Canvas.KEY_NUM5);
		midlet.setDisplayable(menu);
		// Leaving for the menu and coming back shows the game still paused.
		midlet.setDisplayable(game);
		sync();
		assertTrue(game.paused);
	}

	@Test
	public void job05SaveAndContinueKeepTheGame() throws Exception {
		// Five columns, Santa on the last; one toy and one splash.
		int[] save = { 2, 30, 1, 0, 10, 0, 4, 1, 1, 80, 100, 3, 2, 2, 1, 4, 50 };
		play(save);
		assertTrue(game.paused);
		game.keyPressed(Canvas.KEY_NUM5);
		// Pound returns to the menu and saves; no frame ran, so the save equals the input byte for
		// byte.
		game.keyPressed(Canvas.KEY_POUND);
		sync();
		assertSame(menu, display.getCurrent());
		assertArrayEquals(bytes(save), SingleItemDB.load("QuickSave"));
		assertTrue(commands(menu).contains(menu.continueComm));
	}

	@Test
	public void job06GameOverThenNameFormForHighScore() throws Exception {
		HighScores.resetHighScores();
		// The menu keeps its own HighScores object, so it is reloaded after the store is reset.
		menu.hs = HighScores.loadHighScores();
		// Two misses, and a toy far from Santa about to fall into the water.
		play(0, 10, 2, 1, 5, 0, 0, 1, 0, 144, G + 4, 0, 0, 4, 0, 0);
		game.keyPressed(Canvas.KEY_NUM5);
		// At most ten frames, stopping as soon as the game ends.
		for (int i = 0; i < 10 && game.running; i++)
			frame();
		sync();
		assertSame(menu, display.getCurrent());
		// The game-over screen offers OK alone.
		assertEquals(Arrays.asList(menu.okComm), commands(menu));

		menu.commandAction(menu.okComm, menu);
		sync();
		Form name = (Form) display.getCurrent();
		((TextField) name.get(0)).setString("Ann");
		menu.commandAction(menu.okComm, name);
		assertEquals(10, menu.hs.getScore(0));
		assertEquals("Ann", menu.hs.getName(0));

		// A zero score; OK leads back to the menu with New game, not to the name form.
		menu.showGameOver(0);
		menu.commandAction(menu.okComm, menu);
		sync();
		assertSame(menu, display.getCurrent());
		assertTrue(commands(menu).contains(menu.newGameComm));
	}

	@Test
	public void job07HighScoresKeepNewestEqualAbove() throws Exception {
		HighScores.resetHighScores();
		HighScores.loadHighScores().setHighScore(5, "old");
		HighScores.loadHighScores().setHighScore(5, "");
		menu.hs = HighScores.loadHighScores();
		// Equal scores put the newer entry above the older; an empty name stays "" while unused
		// slots score 0.
		assertEquals("", menu.hs.getName(0));
		assertEquals("old", menu.hs.getName(1));
		assertEquals(0, menu.hs.getScore(2));

		menu.commandAction(menu.highScoresComm, menu);
		sync();
		String text = ((StringItem) ((Form) display.getCurrent()).get(0)).getText();
		// The listing prints the empty name as nothing, and "-" for unused slots.
		assertTrue(text, text.startsWith("1. 5 \n2. 5 old\n3. 0 -\n") && text.endsWith("10. 0 -\n"));
	}

	@Test
	public void job07HighScoreRules() throws Exception {
		HighScores.resetHighScores();
		HighScores hs = HighScores.loadHighScores();
		for (int i = 1; i <= 10; i++)
			hs.setHighScore(i, "p" + i);
		// With scores 1 to 10 stored, a tie with the lowest is refused while 2 still qualifies.
		assertFalse(hs.setHighScore(1, "tie"));
		assertTrue(hs.isHighScore(2));
		hs.setHighScore(20, "ABCDEFGHIJKL");
		hs = HighScores.loadHighScores();
		// 20 pushes out the 1, leaving 2 last, and the name is cut to ten characters.
		assertEquals("ABCDEFGHIJ", hs.getName(0));
		assertEquals(2, hs.getScore(9));

		// A three-byte record can't be read as a table, so loading gives an empty one named "-".
		SingleItemDB.save("HighScores", new byte[] { 1, 2, 3 });
		assertEquals("-", HighScores.loadHighScores().getName(0));
	}

	@Test
	public void job08SettingsApplyWhenMenuShows() throws Exception {
		menu.showMenu();
		assertTrue(Effects.sound);
		menu.commandAction(menu.settingsComm, menu);
		sync();
		Form settings = (Form) display.getCurrent();
		// The settings form holds five items.
		assertEquals(5, settings.size());
		menu.sound.setSelectedIndex(1, true);
		menu.vibra.setSelectedIndex(1, true);
		menu.commandAction(menu.backComm, settings);
		sync();
		assertSame(menu, display.getCurrent());
		// The choices take effect only when Back shows the menu again.
		assertFalse(Effects.sound);
		assertFalse(Effects.vibra);
		assertTrue(Effects.light);
	}

	@Test
	public void job09Instructions() throws Exception {
		menu.commandAction(menu.instructionsComm, menu);
		sync();
		Form form = (Form) display.getCurrent();
		assertEquals("Instructions", form.getTitle());
		// Item 0 holds string 20 with a trailing space.
		assertEquals(menu.str[20] + " ", ((StringItem) form.get(0)).getText());
		assertEquals(4, form.size());
		assertTrue(commands(form).contains(menu.backComm));
		menu.commandAction(menu.backComm, form);
		sync();
		assertSame(menu, display.getCurrent());
	}

	@Test
	public void job10About() throws Exception {
		menu.commandAction(menu.aboutComm, menu);
		sync();
		Form form = (Form) display.getCurrent();
		assertEquals("Toy Catch\nVersion:\n 1.0.0\nCopyright:\n Acme Studio",
				((StringItem) form.get(0)).getText());
	}

	@Test
	public void job11ExitSavesGameAndSettings() throws Exception {
		int[] save = { 0, 12, 1, 1, 4, 0, 1, 0, 0 };
		play(save);
		// Level choice 3 is made after the game is continued, so destroyApp must save it along
		// with the game.
		menu.level.setSelectedIndex(3, true);
		midlet.destroyApp(true);
		assertArrayEquals(bytes(save), SingleItemDB.load("QuickSave"));

		// The next start, as GameMidlet builds it.
		MenuScreen next = new MenuScreen();
		next.loadSettings();
		assertEquals(3, next.level.getSelectedIndex());
		// Sound choice 1 is still there from job08.
		assertEquals(1, next.sound.getSelectedIndex());
	}

	@Test
	public void job12GrabSubImages() {
		Image tree = GameMidlet.getImage("tree");
		Image[] frames = GameMidlet.grabSubImages(tree, new int[][] { { 0, 0, 47, 31 }, { 188, 0, 47, 31 } });
		assertEquals(47, frames[1].getWidth());
		assertEquals(31, frames[1].getHeight());
		// One pixel further right than the rectangle that works gives null.
		assertNull(GameMidlet.grabSubImage(tree, 189, 0, 47, 31));
		// One bad rectangle makes the whole list null, not just that entry.
		assertNull(GameMidlet.grabSubImages(tree, new int[][] { { 0, 0, 47, 31 }, { 0, 1, 47, 31 } }));
	}

	@Test
	public void job13ResetHighScores() {
		HighScores.loadHighScores().setHighScore(9, "a");
		HighScores.resetHighScores();
		// A reset empties the table, so the top score is 0 again.
		assertEquals(0, HighScores.loadHighScores().getScore(0));
	}
}
