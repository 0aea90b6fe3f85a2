/*
 * Starts the title screen when constructed. On a background thread it reads /mscripter.conf as
 * UTF-8 name=value lines that overwrite static settings in MScripterConfig, TitleCanvas,
 * MainKeyState, ImageBuffer, LookBackLayer and MScripterUtil, then reports the result to the title
 * canvas. gotoMenu, gotoGame and gotoGameLoad switch screens, first stopping the current canvas.
 * Every gotoMenu starts a new thread, so the file is read again each time the title returns.
 */
package net.lanbenex.epii.mscripter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import net.lanbenex.epii.mscripter.core.layer.LookBackLayer;
import net.lanbenex.epii.mscripter.message.DebugMessage;

/**
 * MIDlet クラスです。
 */
public class MScripterMIDlet extends MIDlet implements Runnable {
	
	/**
	 * destroyCanvas stops and clears both canvases before a new one is made, so at most one is
	 * set.
	 */
	private TitleCanvas tc;
	private MainCanvas mc;

	// コンストラクタ
	public MScripterMIDlet() {

		gotoMenu();
	}

	// 設定ファイルの読み込み
	public void run() {
		
		// Inputstream取得
		InputStream is = getClass().getResourceAsStream("/mscripter.conf");
		// A missing file is reported and run ends here, which skips the title background as well.
		if (is == null) {
			tc.loadFailed("/mscripter.conf の読み込みに失敗しました");
			return;
		}
		
		BufferedLineReader bl = null;
		try {
			bl = new BufferedLineReader(new InputStreamReader(is, "UTF-8"));
			loadConfig(bl);
			tc.loadSuccess();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			String m = "Line " + (bl.getLineNumber() - 1) + " : 数字であるべきところが数字ではありません";
			System.out.println(m);
			tc.loadFailed(m);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			String m = "このデバイスでは UTF-8 エンコーディングがサポートされていません";
			System.out.println(m);
			tc.loadFailed(m);
		} catch (Exception e) {
			e.printStackTrace();
			String m = "Line " + (bl.getLineNumber() - 1) + " : " + e.getMessage();
			System.out.println(m);
			tc.loadFailed(m);
		} finally {
			// 回収
			if (bl != null) {
				try {
					bl.close();
				} catch (Exception e) {
				}
			}
		}

		// TitleCanvas 背景画像の設定
		try {
			// This runs whether or not the config loaded, so a title_path from the file is used.
			// Any failure is ignored.
			TitleCanvas.BG_IMAGE = Image.createImage(MScripterConfig.TITLE_PATH);
			TitleCanvas.BG_STYLE = TitleCanvas.BG_STYLE_IMAGE;
		} catch (Exception e1) {
		}
	}

	/**
	 * 設定毎の処理をここで行います。
	 * @param bl
	 * @throws Exception
	 */
	private void loadConfig(BufferedLineReader bl) throws Exception {
		// Reads to end of file. The first bad line throws, and settings from earlier lines stay
		// applied.
		String lastLine;
		while (true) {
			if ((lastLine = bl.readLine()) == null)
				break;
			lastLine = lastLine.trim();
			// Lines are trimmed first, so blank lines and lines whose first non-space character is
			// # are skipped.
			if (lastLine.length() < 1 || lastLine.charAt(0) == '#')
				continue;
			// The name is the text before '=' and the value the text after it. A line that does
			// not give exactly two parts stops the load.
			String[] sp = MScripterUtil.split(lastLine, '=', 2);
			if (sp.length != 2) {
				throw new Exception("'=' が見つかりません。");
			}
			String name = sp[0].trim();
			String value = sp[1].trim();
			// ここから --------------------------------------------
			if (name.compareTo("FPS") == 0) {
				// Names must match exactly, including case. A repeated name overwrites the earlier
				// value, and an unknown name throws with that name.
				MScripterConfig.FPS = Integer.parseInt(value);
			} else if (name.compareTo("GC") == 0) {
				MScripterConfig.GC_FREQ = Integer.parseInt(value);
			} else if (name.compareTo("error_show_time") == 0) {
				MScripterConfig.ERROR_SHOW_TIME = Integer.parseInt(value);
			} else if (name.compareTo("text_cursor_change_time") == 0) {
				MScripterConfig.TEXT_CURSOR_CHANGE_TIME = Integer.parseInt(value);
			} else if (name.compareTo("mouse_cursor_change_time") == 0) {
				MScripterConfig.MOUSE_CURSOR_CHANGE_TIME = Integer.parseInt(value);
			} else if (name.compareTo("mouse_cursor_auto_hide") == 0) {
				MScripterConfig.MOUSE_CURSOR_AUTO_HIDE = Integer.parseInt(value);
			} else if (name.compareTo("report_notice") == 0) {
				// Only "yes" adds NOTICE to WARNING and ERROR, which are always reported.
				MScripterConfig.ERROR_REPORT = DebugMessage.WARNING | DebugMessage.ERROR | (value.compareTo("yes") == 0 ? DebugMessage.NOTICE : 0);

			} else if (name.compareTo("enable_debug") == 0) {
				MScripterConfig.ENABLE_DEBUG_MODE = value.compareTo("yes") == 0;
			} else if (name.compareTo("data_dir") == 0) {
				MScripterConfig.DATA_DIR = value;
			} else if (name.compareTo("data_url") == 0) {
				MScripterConfig.DATA_URL = value;
			} else if (name.compareTo("scenario_path") == 0) {
				MScripterConfig.SCENARIO_PATH = value;
			} else if (name.compareTo("text_cursor_path") == 0) {
				MScripterConfig.TEXT_CURSOR_PATH = value;
			} else if (name.compareTo("mouse_cursor_path") == 0) {
				MScripterConfig.MOUSE_CURSOR_PATH = value;
			} else if (name.compareTo("title_path") == 0) {
				MScripterConfig.TITLE_PATH = value;
			} else if (name.compareTo("key_look_back_up") == 0) {
				// The value is an index into MainKeyState.KEY_MAP that receives the action. An
				// index outside the array ends the load through run's generic handler.
				MainKeyState.KEY_MAP[Integer.parseInt(value)] = MainKeyState.KEY_LOOK_BACK_UP;
			} else if (name.compareTo("key_look_back_down") == 0) {
				MainKeyState.KEY_MAP[Integer.parseInt(value)] = MainKeyState.KEY_LOOK_BACK_DOWN;
			} else if (name.compareTo("key_skip") == 0) {
				MainKeyState.KEY_MAP[Integer.parseInt(value)] = MainKeyState.KEY_SKIP;
				// セーブその他
			} else if (name.compareTo("game_name") == 0) {
				MScripterConfig.GAME_NAME = value;
			} else if (name.compareTo("title_text_color") == 0) {
				// Colours are hexadecimal with no prefix: ff0000 gives 0xff0000.
				TitleCanvas.TEXT_COLOR = Integer.parseInt(value, 16);
			} else if (name.compareTo("title_shadow_color") == 0) {
				TitleCanvas.SHADOW_COLOR = Integer.parseInt(value, 16);
			} else if (name.compareTo("title_text_color_select") == 0) {
				TitleCanvas.SELECT_TEXT_COLOR = Integer.parseInt(value, 16);
			} else if (name.compareTo("title_shadow_color_select") == 0) {
				TitleCanvas.SELECT_SHADOW_COLOR = Integer.parseInt(value, 16);
			} else if (name.compareTo("title_start") == 0) {
				TitleCanvas.START_TEXT = value;
			} else if (name.compareTo("title_load") == 0) {
				TitleCanvas.LOAD_TEXT = value;
				// 描画ライブラリ
			} else if (name.compareTo("scale") == 0) {
				MScripterConfig.SCALE = Integer.parseInt(value);
				// 画像キャッシュ
			} else if (name.compareTo("image_buffer_count") == 0) {
				ImageBuffer.MAX_STORE_IMAGE = Integer.parseInt(value);
			} else if (name.compareTo("load_fail_path") == 0) {
				MScripterUtil.setLoadFailImage(value);
			} else if (name.compareTo("look_back_lines") == 0) {
				LookBackLayer.LOOK_BACK_LINES = Integer.parseInt(value);
			} else if (name.compareTo("io_encoding") == 0) {
				MScripterConfig.IO_ENCODING = value;
				// ここまで ---------------------------------------------
			} else
				throw new Exception("設定項目が無効です (" + name + ")");
		}

	}

	/**
	 * tc is assigned before the thread starts, because run uses it to report the result.
	 */
	public void gotoMenu() {

		destroyCanvas();
		tc = new TitleCanvas(this);
		tc.start();
		new Thread(this).start();
	}

	public void gotoGame() {

		destroyCanvas();
		mc = new MainCanvas(this);
		mc.start();
	}

	/**
	 * gotoGame must create and start the game canvas before load is called on it.
	 */
	public void gotoGameLoad() {
		gotoGame();
		mc.load();
	}

	private void destroyCanvas() {
		if (mc != null)
			mc.stop();
		mc = null;
		if (tc != null)
			tc.stop();
		tc = null;
	}

	// MIDlet のライフサイクル
	public void startApp() {
	}

	/**
	 * The lifecycle hooks do nothing; the screen is set up from the constructor instead.
	 */
	public void pauseApp() {
	}

	public void destroyApp(boolean arg0) {
	}
}
