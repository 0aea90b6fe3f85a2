/*
 * Holds the settings as mutable static fields with default values. MScripterMIDlet.loadConfig
 * overwrites many of them from mscripter.conf once the title screen has started, so code reading
 * them earlier sees these defaults.
 */
package net.lanbenex.epii.mscripter;

import javax.microedition.lcdui.Font;

import net.lanbenex.epii.mscripter.message.DebugMessage;

/**
 * 設定を保存します。<BR>
 * また、ライブラリのバージョン情報もここにあります。
 */
public class MScripterConfig {

	public static final String VERSION = "0.2 beta";
	public static final String URL = "http://mscripter.example/";

	/**
	 * InputStreamReader/OutputStreamWriter のエンコードです
	 */
	public static String IO_ENCODING	= "SJIS";

	//------------------------------------------------------------------
	//
	// 見てくれの設定
	//
	
	/**
	* タイトルの文字色
	*/
	public static int CAPTION_COLOR		= 0x000000;

	/**
	* タイトルの背景色
	*/
	public static int CAPTION_BGCOLOR	= 0xffffff;

	/**
	* タイトルのフォント
	*/
	public static Font CAPTION_FONT		= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	* バージョン情報の文字色
	*/
	public static int VERSION_COLOR		= CAPTION_COLOR;

	/**
	* バージョン情報の背景色
	*/
	public static int VERSION_BGCOLOR	= CAPTION_BGCOLOR;

	/**
	* バージョン情報のフォント
	*/
	public static Font VERSION_FONT		= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * ゲーム中の文字表示領域で
	 * フォントが指定されなかった場合のデフォルトフォントです
	 */
	public static Font DEFAULT_FONT		= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// ゲームのフレームレートです。
	public static int FPS	= 15;
	// GC の間隔です。
	public static int GC_FREQ = 5000;
	// エラー表示の表示時間です。
	public static int ERROR_SHOW_TIME = 3000;
	// テキストカーソルをアニメーションさせる場合のアニメーション間隔
	public static int TEXT_CURSOR_CHANGE_TIME = 100;
	// マウスカーソルのアニメーション間隔
	public static int MOUSE_CURSOR_CHANGE_TIME = 500;
	// マウスカーソルをしばらくすると消す
	public static int MOUSE_CURSOR_AUTO_HIDE = 5000;
	// エラー内容を表示する際のフラグです。
	public static int ERROR_REPORT		= DebugMessage.WARNING | DebugMessage.ERROR;
	/**
	 * enable_debug sets ENABLE_DEBUG_MODE only for the exact value yes. The config loader never
	 * sets DEBUG_MODE.
	 */
	public static boolean ENABLE_DEBUG_MODE	= false;
	public static boolean DEBUG_MODE	= false;
	/**
	 * data_dir, data_url and scenario_path replace these values with the trimmed text from the
	 * file.
	 */
	public static String DATA_DIR		= "/";
	public static String DATA_URL		= "";
	public static String SCENARIO_PATH	= "/0.txt";

	/**
	 * text_cursor_path and mouse_cursor_path replace these resource paths.
	 */
	public static String TEXT_CURSOR_PATH	= "/textCursor.png";
	public static String MOUSE_CURSOR_PATH	= "/mouseCursor.png";
	/**
	 * MScripterMIDlet.run loads the title background from this path after the config. If loading
	 * it throws, the title keeps its previous background style.
	 */
	public static String TITLE_PATH		= "";
	// ゲーム名です。
	public static String GAME_NAME		= "MScripterGame";
	// 描画倍率
	public static int SCALE				= 1;
}
