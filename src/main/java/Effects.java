/*
 * Wraps Nokia sound and device-control calls in static methods that other code can call without
 * handling device errors. Two flag sets gate each effect: the has flags record what the device
 * supports, and the sound, vibra and light flags record the user's choice. Sounds and vibration
 * run only when both matching flags are true. The three Sound objects are built once at class
 * load, and exceptions from the device are swallowed.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

public class Effects {

	private static final byte soundData1[] = new byte[] { 2, 74, 58, 81, -119,
			-107, -107, -64, 4, 0, 4, -94, 113, 0 };
	private static final byte soundData2[] = new byte[] { 2, 74, 58, 81, -119,
			-107, -107, -64, 4, 0, 2, 105, -96, 0 };

	/**
	 * The byte-array sounds use type 1; sound3 is a plain 1000 Hz tone lasting 50 ms.
	 */
	private static Sound sound1 = new Sound(soundData1, 1);
	private static Sound sound2 = new Sound(soundData2, 1);
	private static Sound sound3 = new Sound(1000, 50L);

	public static abstract class FullScreen extends FullCanvas {
	}

	public static boolean hasSound = true;
	public static boolean hasLight = true;
	public static boolean hasVibra = true;

	public static boolean sound = false;
	public static boolean vibra = false;
	public static boolean light = false;

	public static String err = null;

	public static boolean playedAlready = false;

	public Effects() {
	}

	/**
	 * Re-initialises each Sound with the same data it was constructed with.
	 */
	public static void Init() {
		sound1.init(soundData1, 1);
		sound2.init(soundData2, 1);
		sound3.init(1000, 50L);
	}

	public static void setLight(boolean on) {
		if (!hasLight)
			return;
		// With the user setting off, a request to switch lights on becomes one to switch them off,
		// so setLights still runs with level 0.
		if (!light)
			on = false;

		try {
			DeviceControl.setLights(0, on ? 100 : 0);
		} catch (Exception ex) {
		}
	}

	public static void playSound1() {
		if (!sound || !hasSound)
			return;
		try {
			// play(1) plays the sound once; any device failure is ignored.
			sound1.play(1);
		} catch (Exception ex) {
		}
	}

	public static void playSound2() {
		if (!sound || !hasSound)
			return;
		try {
			sound2.play(1);
		} catch (Exception ex) {
		}
	}

	public static void playSound3() {
		if (!sound || !hasSound)
			return;
		try {
			sound3.play(1);
		} catch (Exception ex) {
		}
	}

	public static void playTitleMusic() {
		if (!sound || !hasSound)
			return;
	}

	public static void playTitleMusicOnce() {
		// The flag is set before playTitleMusic runs, even when sound is off, so later enabling
		// sound will not replay the title music through this method.
		if (!playedAlready) {
			playedAlready = true;
			playTitleMusic();
		}
	}

	public static void stopMusic() {
		if (!sound || !hasSound)
			return;
	}

	public static void vibrate() {
		if (!vibra || !hasVibra)
			return;

		try {
			// Vibrates at frequency level 50 for 200 ms.
			DeviceControl.startVibra(50, 200L);
		} catch (Exception ex) {
			// vibration unsupported: disable it for good
			hasVibra = false;
			vibra = false;
		}
	}
}
