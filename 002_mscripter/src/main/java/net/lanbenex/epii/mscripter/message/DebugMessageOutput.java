/*
 * Keeps debug messages that pass the REPORT_LEVEL filter and draws them at the clip's bottom-right
 * corner, fading each over KEEP_TIME milliseconds. Both add and paint first drop expired messages
 * from the front, which relies on messages being appended in time order.
 */
package net.lanbenex.epii.mscripter.message;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import net.lanbenex.epii.mscripter.MScripterConfig;

public class DebugMessageOutput {
	/**
	 * A bit mask: a message is stored only if its level shares a bit with it, and all three levels
	 * pass by default.
	 */
	public static int REPORT_LEVEL = DebugMessage.ERROR
			| DebugMessage.WARNING | DebugMessage.NOTICE;

	public static int KEEP_TIME = 3000;
	private Vector vector = new Vector();
	private static Font font = MScripterConfig.DEFAULT_FONT;

	public void add(String message, int level) {
		removeOldMessage();
		if ((level & REPORT_LEVEL) != 0) {
			vector.addElement(new DebugMessage(message, level));
		}
	}

	void removeOldMessage() {
		long currentTime = System.currentTimeMillis();
		while (vector.size() > 0
				&& currentTime - ((DebugMessage) vector.firstElement()).time > KEEP_TIME) {
			vector.removeElementAt(0);
		}
	}

	public void paint(Graphics g) {
		removeOldMessage();
		if (vector.size() < 1)
			return;
		long currentTime = System.currentTimeMillis();
		int gameW = g.getClipX() + g.getClipWidth();
		int gameH = g.getClipY() + g.getClipHeight();

		int fontHeight = font.getHeight();
		g.setFont(font);
		for (int i = 0; i < vector.size(); i++) {
			// Indexing from the end makes i = 0 the newest message, drawn on the bottom line.
			DebugMessage msg = (DebugMessage) vector.elementAt(vector.size() - i - 1); 
			// Brightness falls linearly with age: at 1500 ms of 3000, 255 - 255*1500/3000 = 128.
			int gainR = (int) (0xff - (0xff * (currentTime - msg.time)
					/ KEEP_TIME));
			int gainG = (int) (0xff - (0xff * (currentTime - msg.time)
					/ KEEP_TIME));
			int gainB = (int) (0xff - (0xff * (currentTime - msg.time)
					/ KEEP_TIME));
			// A message that aged past KEEP_TIME since the pruning above is drawn black.
			if (gainR < 0) {
				gainR = gainG = gainB = 0;
			}
			// Warnings and errors keep only the red channel, so they fade from red to black.
			if (msg.level != DebugMessage.NOTICE) {
				gainG = gainB= 0;
			}

			g.setColor(gainR, gainG, gainB);
			g
					.drawString(msg.message, gameW, gameH - i * fontHeight,
							Graphics.BOTTOM|Graphics.RIGHT);
		}
	}
}
