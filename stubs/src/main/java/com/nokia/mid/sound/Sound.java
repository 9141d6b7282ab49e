/*
 * Stand-in for the phone's own Nokia UI API (com.nokia.mid.sound.Sound), which no registry
 * serves: it prints what the phone would play.
 */
package com.nokia.mid.sound;

public class Sound {

	private String what;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public Sound(int freq, long duration) {
		init(freq, duration);
	}

	public void init(byte[] data, int type) {
		what = "a " + data.length + "-byte tune of type " + type;
	}

	public void init(int freq, long duration) {
		what = "a " + freq + " Hz tone for " + duration + " ms";
	}

	public void play(int loops) {
		System.out.println("Sound: play " + what + ", " + loops + " time(s)");
	}
}
