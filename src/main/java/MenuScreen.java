/*
 * Shows the splash image in menu mode, or a game-over line of text, and routes every command to
 * the menu, its forms, the game screen or quitting. Labels come by index from a 36-line language
 * file, so the indices used here depend on that file's line order. After a game, showGameOver
 * leaves only OK; OK then leads either to the name form (when the score qualifies) and on to the
 * high score list, or back to the menu. Settings are five choice indices stored under "Settings",
 * and index 0 of sound, vibra and lights means on in Effects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class MenuScreen extends Canvas implements CommandListener {

	public String[] str;

	public static final byte MODE_MENU = 1;

	public static final byte MODE_GAMEOVER = 2;

	private byte mode;

	private int gameOverScore = 0;

	public boolean buynow = false;

	Image splashImage;

	public Command quitComm;

	public Command backComm;

	public Command okComm;

	public Command newGameComm;

	public Command instructionsComm;

	public Command highScoresComm;

	public Command settingsComm;

	public Command continueComm;

	public Command aboutComm;

	public Command buyComm;

	public Command emptyComm;

	private Form highScoresForm;

	private Form nameForm;

	private Form instructionsForm;

	private Form settingsForm;

	private Form aboutForm;

	private TextField nameField;

	public HighScores hs;

	boolean newHighScore;

	public ChoiceGroup difficulty;

	public ChoiceGroup level;

	public ChoiceGroup sound;

	public ChoiceGroup vibra;

	public ChoiceGroup lights;

	public GameScreen gameScreen;

	public MenuScreen() {
		setCommandListener(this);
		// Init errors are printed instead of thrown, so the canvas is still built, but fields not
		// yet set in init stay null.
		try // catch here so init errors get printed
		{
			init();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void init() throws Exception {
		Effects.Init();

		splashImage = GameMidlet.getImage("splash");

		LanguageLoader lloader = new LanguageLoader();
		// If the file cannot be read, str keeps its previous value and the str lookups below fail.
		String[] load = lloader.ReadLangFile(36);

		if (load != null) {
			str = load;
		}

		gameScreen = new GameScreen(this);

		quitComm = new Command(str[7], Command.STOP, 10);
		backComm = new Command(str[28], Command.BACK, 11);
		okComm = new Command(str[1], Command.OK, 1);
		newGameComm = new Command(str[0], Command.SCREEN, 2);
		instructionsComm = new Command(str[5], Command.SCREEN, 3);
		highScoresComm = new Command(str[3], Command.SCREEN, 3);
		settingsComm = new Command(str[6], Command.SCREEN, 3);
		continueComm = new Command(str[2], Command.SCREEN, 1);
		aboutComm = new Command(str[29], Command.SCREEN, 4);

		nameForm = new Form(str[18]);
		// Limits names to ten chars, the same limit HighScores applies when it parses names.
		nameField = new TextField(str[4], "", 10, TextField.ANY);
		nameForm.append(nameField);
		nameForm.addCommand(okComm);
		nameForm.setCommandListener(this);

		difficulty = new ChoiceGroup(str[8], Choice.EXCLUSIVE);
		difficulty.append(str[11], null);
		difficulty.append(str[12], null);
		difficulty.append(str[13], null);
		// Defaults select the second difficulty entry and the first level; for the three on/off
		// groups below, index 0 is read as on.
		difficulty.setSelectedIndex(1, true);

		level = new ChoiceGroup(str[9], Choice.EXCLUSIVE);
		level.append(str[10] + " 1", null);
		level.append(str[10] + " 3", null);
		level.append(str[10] + " 5", null);
		level.append(str[10] + " 7", null);
		level.append(str[10] + " 9", null);
		level.setSelectedIndex(0, true);

		sound = new ChoiceGroup(str[14], Choice.EXCLUSIVE);
		sound.append(str[15], null);
		sound.append(str[16], null);
		sound.setSelectedIndex(0, true);

		vibra = new ChoiceGroup(str[32], Choice.EXCLUSIVE);
		vibra.append(str[15], null);
		vibra.append(str[16], null);
		vibra.setSelectedIndex(0, true);

		lights = new ChoiceGroup(str[31], Choice.EXCLUSIVE);
		lights.append(str[15], null);
		lights.append(str[16], null);
		lights.setSelectedIndex(0, true);

		// Scores are loaded only when hs is not already set, so an existing table is kept.
		if (hs == null)
			hs = HighScores.loadHighScores();
	}

	public void commandAction(Command com, Displayable disp) {
		try {
			// STOP is matched by type, so any STOP command quits. The back and OK handling below
			// is a separate if chain.
			if (com.getCommandType() == Command.STOP)
				GameMidlet.quitApp();
			else if (com == newGameComm)
				newGame();
			else if (com == instructionsComm)
				showInstructions();
			else if (com == highScoresComm)
				showHighScores();
			else if (com == settingsComm)
				showSettings();
			else if (com == aboutComm)
				showAbout();
			else if (com == continueComm) {
				if (gameScreen.quickLoad())
					GameMidlet.instance.setDisplayable(gameScreen);
			}
			if (com == backComm) {
				// Back returns to the menu only from the four info forms.
				if ((disp == highScoresForm) || (disp == instructionsForm)
						|| (disp == settingsForm) || (disp == aboutForm))
					showMenu();
			} else if (com == okComm) {

				if (disp == nameForm) {
					// The flag is cleared before saving, so a second OK on the name form does not
					// save the score again.
					if (newHighScore) {
						newHighScore = false;
						hs.setHighScore(gameOverScore, nameField.getString());
					}
					showHighScores();
				} else if ((disp == this) && (mode == MODE_GAMEOVER)) {
					// OK on the game-over canvas shows the name form only when the score would
					// enter the table.
					if (hs.isHighScore(gameOverScore)) {
						GameMidlet.instance.setDisplayable(nameForm);
						newHighScore = true;
					} else {
						showMenu();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showMenu() {
		// Applies the choices before the menu is shown, so changes made on the settings form take
		// effect when it is left.
		Effects.light = lights.getSelectedIndex() == 0;
		Effects.sound = sound.getSelectedIndex() == 0;
		Effects.vibra = vibra.getSelectedIndex() == 0;
		Effects.setLight(Effects.light);
		if (!Effects.sound)
			Effects.stopMusic();

		// Takes away the name form's and game-over OK and Back before adding the menu commands.
		removeCommand(okComm);
		removeCommand(backComm);
		addCommand(quitComm);

		if (newGameComm != null)
			addCommand(newGameComm);
		if (instructionsComm != null)
			addCommand(instructionsComm);
		if (highScoresComm != null)
			addCommand(highScoresComm);
		if (settingsComm != null)
			addCommand(settingsComm);
		addCommand(aboutComm);
		// Continue is offered only while a quick save is stored.
		if (SingleItemDB.load("QuickSave") != null && continueComm != null) {
			addCommand(continueComm);
		}

		mode = MODE_MENU;
		newHighScore = false;
		GameMidlet.instance.setDisplayable(this);
		Effects.playTitleMusicOnce();
	}

	public void showAbout() {
		if (aboutForm == null) {
			aboutForm = new Form(str[29]);
			// Empty language lines are replaced by the MIDlet name or fixed English labels; this
			// is done once, because the form is cached.
			if ("".equals(str[33]))
				str[33] = GameMidlet.instance.getAppProperty("MIDlet-Name");
			if ("".equals(str[34]))
				str[34] = "Version:";
			if ("".equals(str[35]))
				str[35] = "Copyright:";
			aboutForm.append(str[33] + "\n" + str[34] + "\n "
					+ GameMidlet.instance.getAppProperty("MIDlet-Version") + "\n"
					+ str[35] + "\n" + " Acme Studio");
			aboutForm.addCommand(backComm);
			aboutForm.setCommandListener(this);
		}
		GameMidlet.instance.setDisplayable(aboutForm);
	}

	public void showInstructions() {
		if (instructionsForm == null) {
			instructionsForm = new Form(str[5]);
			instructionsForm.append(str[20] + " ");
			instructionsForm.append(str[21] + " ");
			instructionsForm.append(str[22] + " " + str[23] + " ");
			instructionsForm.append(str[24] + " " + str[25] + " "
					+ str[26]);
			instructionsForm.addCommand(backComm);
			instructionsForm.setCommandListener(this);
		}
		GameMidlet.instance.setDisplayable(instructionsForm);
	}

	public void showSettings() {
		if (settingsForm == null) {
			settingsForm = new Form(str[6]);
			settingsForm.append(difficulty);
			settingsForm.append(level);
			// The form is built once, so each option appears only if the device reported that
			// feature when the form was first shown.
			if (Effects.hasSound)
				settingsForm.append(sound);
			if (Effects.hasLight)
				settingsForm.append(lights);
			if (Effects.hasVibra)
				settingsForm.append(vibra);
			settingsForm.addCommand(backComm);
			settingsForm.setCommandListener(this);
		}
		GameMidlet.instance.setDisplayable(settingsForm);
	}

	public void showHighScores() {
		if (highScoresForm == null) {
			highScoresForm = new Form(str[3]);
			highScoresForm.addCommand(backComm);
			highScoresForm.setCommandListener(this);
		}
		// Clears and rebuilds the list on every call, so a score saved just before shows up.
		for (int i = highScoresForm.size(); i > 0; --i) {
			highScoresForm.delete(0);
		}
		String text = "";
		for (int i = 0; i < HighScores.NUM_SCORES; ++i) {
			// Each line reads rank, score and name, such as "1. 0 -" for a default table.
			text += "" + (i + 1) + ". " + hs.getScore(i) + " " + hs.getName(i)
					+ "\n";
		}
		highScoresForm.append(text);

		GameMidlet.instance.setDisplayable(highScoresForm);
	}

	public void showGameOver(int score) {
		gameOverScore = score;
		mode = MODE_GAMEOVER;
		// With every menu command removed and only OK added, the game-over canvas can only be left
		// through OK.
		removeCommand(backComm);
		removeCommand(quitComm);
		removeCommand(newGameComm);
		removeCommand(instructionsComm);
		removeCommand(highScoresComm);
		removeCommand(continueComm);
		removeCommand(settingsComm);
		removeCommand(aboutComm);
		if (buyComm != null)
			removeCommand(buyComm);
		addCommand(okComm);
		GameMidlet.instance.setDisplayable(this);
	}

	public void newGame() {
		try {
			gameScreen.reallyStarting = true;
			// Deleting the quick save means showMenu no longer offers Continue.
			SingleItemDB.delete("QuickSave");
			gameScreen.newGame();
			
			GameMidlet.instance.setDisplayable(gameScreen);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void update(Graphics g) {
		paint(g);
	}

	protected void paint(Graphics g) {
		switch (mode) {
		case MODE_GAMEOVER:
			paintGameOver(g);
			break;
		case MODE_MENU:
		default:
			paintSplash(g);
			break;
		}
	}

	private void paintSplash(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		if (h == 146)
			h = 160;
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, w, h);
		g.drawImage(splashImage, w / 2, h / 2, Graphics.VCENTER
				| Graphics.HCENTER);
	}

	private void paintGameOver(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		if (h == 146)
			h = 160;
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, w, h);
		g.setColor(250, 200, 150);
		g.drawString(str[27], w / 2, h / 2, Graphics.BASELINE
				| Graphics.HCENTER);
	}

	public void cleanUp() {

		// The game screen is cleaned up first, then the current choices are written to storage.
		gameScreen.cleanUp();
		saveSettings();

	}

	public void loadSettings() {
		byte[] data = SingleItemDB.load("Settings");
		// With no stored settings the defaults from init stay and the Effects flags are not
		// touched.
		if (data == null || data.length == 0)
			return;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(bais);

		try {

			// Reads in the same order saveSettings writes; if a read or index fails, later groups
			// keep their current choice and the Effects flags below still follow the selections.
			difficulty.setSelectedIndex(dataStream.readInt(), true);
			level.setSelectedIndex(dataStream.readInt(), true);
			sound.setSelectedIndex(dataStream.readInt(), true);
			lights.setSelectedIndex(dataStream.readInt(), true);
			vibra.setSelectedIndex(dataStream.readInt(), true);

			dataStream.close();

		} catch (Exception ioe) {
		}

		Effects.light = lights.getSelectedIndex() == 0;
		Effects.sound = sound.getSelectedIndex() == 0;
		Effects.vibra = vibra.getSelectedIndex() == 0;

	}

	private void saveSettings() {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(baos);
		try {

			// On a write error the bytes written so far are still saved, and loadSettings then
			// stops at the missing int.
			dataStream.writeInt(difficulty.getSelectedIndex());
			dataStream.writeInt(level.getSelectedIndex());
			dataStream.writeInt(sound.getSelectedIndex());
			dataStream.writeInt(lights.getSelectedIndex());
			dataStream.writeInt(vibra.getSelectedIndex());
			dataStream.close();
		} catch (Exception e) {
		}

		SingleItemDB.save("Settings", baos.toByteArray());
	}

}
