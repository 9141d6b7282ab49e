/*
 * Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry
 * serves: it prints what the phone's lights and vibrator would do.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
		System.out.println("DeviceControl: lights " + num + " set to level " + level);
	}

	public static void startVibra(int freq, long duration) {
		System.out.println("DeviceControl: vibrate at " + freq + " for " + duration + " ms");
	}
}
