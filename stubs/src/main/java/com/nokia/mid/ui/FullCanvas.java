/*
 * Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry
 * serves: a canvas that fills the whole display, with no command bar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
