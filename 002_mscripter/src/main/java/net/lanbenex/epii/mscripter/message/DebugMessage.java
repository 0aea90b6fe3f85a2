/*
 * Holds one debug line, its severity bit and its creation time, stamped in the constructor for
 * later aging.
 */
package net.lanbenex.epii.mscripter.message;

public class DebugMessage {

	public static final int NOTICE = 1;
	public static final int WARNING = 2;
	public static final int ERROR = 4;
	String message;
	int level;
	long time;

	DebugMessage(String message, int level) {
		time = System.currentTimeMillis();
		this.message = message;
		this.level = level;
	}
}
