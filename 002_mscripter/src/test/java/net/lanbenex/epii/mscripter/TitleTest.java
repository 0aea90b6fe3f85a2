/*
 * Checks the title screen. The settings title_start and title_text_color_select set START_TEXT and
 * the colour of the selected entry. Start plays a game to its end and comes back to the title, and
 * the About command switches to mode 2 until Back returns. The conf also has a "#" comment and a
 * blank line, which must load, or title would time out.
 */
package net.lanbenex.epii.mscripter;

import static net.lanbenex.epii.mscripter.Emu.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {

	@BeforeClass
	public static void startMIDlet() throws Exception {
		start(CONF + "# the tests' title\n\ntitle_start=GO\ntitle_text_color_select=00ff00\n");
	}

	@Test
	public void titleShowsWhatTheSettingsSet() throws Exception {
		title();
		// START_TEXT is static and takes its value from the title_start setting.
		assertEquals("GO", TitleCanvas.START_TEXT);
		waitFor("Start in the selected colour", () -> Arrays.stream(screen()).anyMatch(p -> p == 0x00ff00));
	}

	@Test
	public void startPlaysTheScenarioToItsEnd() throws Exception {
		play("*define\ngame\n*start\nbg #203040,1\nはじめ@\nend\n");
		waitText("はじめ");
		waitFor("the game on the screen", () -> pixel(120, 150) == 0x203040);
		key(FIRE);
		title();
	}

	@Test
	public void aboutAndBack() throws Exception {
		TitleCanvas tc = title();
		// commandAction is called with the canvas's own Command fields, as the host does when the
		// command is chosen.
		display().commandAction((Command) field(tc, "about"), tc);
		waitFor("the About screen", () -> (Integer) field(tc, "mode") == 2 && screen()[0] == 0xffffff);
		display().commandAction((Command) field(tc, "back"), tc);
		title();
	}
}
