package net.lanbenex.epii.mscripter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import net.lanbenex.epii.mscripter.core.MScripter;

/** Test helper: starts the MIDlet as MicroEmulator's Headless launcher does, in this JVM, and drives it. */
public final class Emu {
	public static final int FIRE = -5, SOFT1 = -6, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
	private static int mark;

	/** Settings for the tests: the scenario /t.txt that play writes, quick frames and messages. */
	public static final String CONF = "scenario_path=/t.txt\nFPS=30\nerror_show_time=300\nreport_notice=yes\n";

	/** Writes a resource of the tests' own where the MIDlet reads its resources. */
	public static void write(String name, byte[] data) throws Exception {
		File f = new File(new File(Emu.class.getResource("/").toURI()), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	/** Writes the settings the MIDlet reads as /mscripter.conf, starts it and waits for the title. */
	public static void start(String conf) throws Exception {
		write("mscripter.conf", conf.getBytes(StandardCharsets.UTF_8));
		PrintStream console = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				console.write(b);
				synchronized (OUT) { OUT.write(b); }
			}
		}, true, "UTF-8"));
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system",
				MScripterMIDlet.class.getName() });
		waitFor("the title canvas", () -> current() instanceof TitleCanvas);
		// the emulator would end this JVM when the MIDlet quits
		Field exit = MIDletBridge.getMicroEmulator().getClass().getDeclaredField("exitOnMIDletDestroy");
		exit.setAccessible(true);
		exit.setBoolean(MIDletBridge.getMicroEmulator(), false);
	}

	/** Waits for the title menu, after the settings have loaded. */
	public static TitleCanvas title() throws InterruptedException {
		waitFor("the title menu", () -> current() instanceof TitleCanvas && (Integer) field(current(), "mode") == 1);
		return (TitleCanvas) current();
	}

	/** From the title menu, starts a new game on the given Shift_JIS scenario. */
	public static void play(String scenario) throws Exception {
		write("t.txt", scenario.getBytes("SJIS"));
		title();
		synchronized (OUT) { mark = OUT.size(); }
		key(UP);
		key(FIRE);
		waitFor("the game screen", () -> current() instanceof MainCanvas);
	}

	/** Goes back to the title: a game ends through the in-game menu, an error screen by itself. */
	public static void toTitle() throws InterruptedException {
		if (current() instanceof MainCanvas && !(Boolean) field(current(), "errorMode"))
			keys(SOFT1, MScripterConfig.ENABLE_DEBUG_MODE ? '4' : '3', '2');
		title();
	}

	public static void keys(int... codes) {
		for (int c : codes)
			key(c);
	}

	/** The text the text window has shown since it was last cleared. */
	public static String text() {
		return field(engine().getTextWindowLayer(), "currentPrint").toString();
	}

	/** Waits until the text window shows the text and waits for a click. */
	public static void waitText(String shown) throws InterruptedException {
		waitFor("the text " + shown, () -> current() instanceof MainCanvas && text().endsWith(shown)
				&& ((Integer) field(engine().getTextWindowLayer(), "status") & 6) != 0);
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
	}

	public static void key(int code) {
		DisplayAccess d = display();
		d.keyPressed(code);
		d.keyReleased(code);
	}

	/** Polls the condition for up to 30 s. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** What was printed to the console since the last game started. */
	public static String out() {
		synchronized (OUT) { return new String(OUT.toByteArray(), mark, OUT.size() - mark, StandardCharsets.UTF_8); }
	}

	/** Plays the lines after *start until the script error screen shows; returns the console's lines. */
	public static String error(String lines) throws Exception {
		play("*define\ngame\n*start\n" + lines + "\n");
		waitFor("the error screen", () -> (Boolean) field(current(), "errorMode"));
		String out = out();
		toTitle();
		return out;
	}

	/** Writes a picture of the tests' own, each pixel coloured by the function. */
	public static void png(String name, int w, int h, java.util.function.IntBinaryOperator rgb) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb.applyAsInt(x, y));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", png);
		write(name, png.toByteArray());
	}

	/** Holds a key down until the condition holds. */
	public static void hold(int key, String what, BooleanSupplier until) throws InterruptedException {
		display().keyPressed(key);
		try {
			waitFor(what, until);
		} finally {
			display().keyReleased(key);
		}
	}

	/** Holds an arrow key until the mouse cursor has reached the point along that axis. */
	public static void moveCursor(int key, int to) throws InterruptedException {
		hold(key, "the cursor at " + to, () -> key == DOWN ? engine().getY() >= to : key == UP ? engine().getY() <= to
				: key == RIGHT ? engine().getX() >= to : engine().getX() <= to);
		// the cursor keeps its speed until a frame sees no key held
		Object cursor = engine().getMouseCursorLayer();
		waitFor("the cursor to stop", () -> (Double) field(cursor, "vx") == 0 && (Double) field(cursor, "vy") == 0);
	}

	/** The screen as the host shows it, as 0xRRGGBB pixels. */
	public static int[] screen() {
		Displayable d = current();
		Image img = Image.createImage(d.getWidth(), d.getHeight());
		display().paint(img.getGraphics());
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xffffff;
		return rgb;
	}

	/** A pixel of the game area, which the game screen centres: (0, 70) on the 240x320 screen. */
	public static int pixel(int x, int y) {
		return screen()[x + (y + 70) * 240];
	}

	public static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The engine of the game screen on show. */
	public static MScripter engine() {
		return (MScripter) field(current(), "ms");
	}
}
