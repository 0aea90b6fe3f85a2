/*
 * Lays out script message text in a grid of per-character images inside a window, taking
 * characters one at a time from a pending buffer at a timed pace. addText appends text to that
 * buffer. proc, called repeatedly, lets parseChar consume characters once the timer allows;
 * parseChar acts on markup (click wait, page break, color, variable embedding, speed, delay and
 * wait) and writes each printable character into strImg at the cursor. paint draws the grid, any
 * choice list and a blinking wait cursor, and onLeftClick picks a choice, fast-forwards to the
 * next wait, or releases a wait, all steered by the shared status bits. save and load persist
 * settings and the printed text, and load rebuilds the grid by replaying that text through
 * parseChar.
 */
package net.lanbenex.epii.mscripter.core.layer;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStoreException;

import net.lanbenex.epii.mscripter.MScripterConfig;
import net.lanbenex.epii.mscripter.MScripterTimer;
import net.lanbenex.epii.mscripter.MScripterUtil;
import net.lanbenex.epii.mscripter.core.MScripter;
import net.lanbenex.epii.mscripter.message.DebugMessage;

public class TextWindowLayer {

	/**
	 * Status values are bit flags that can be combined, e.g. STATUS_WAITING|STATUS_PAGE_BREAK is
	 * 10; most assignments replace the whole value, clearing any other bits.
	 */
	private static final int STATUS_NOT_WAITING = 1;
	private static final int STATUS_WAITING     = 2;
	private static final int STATUS_SELECT      = 4;
	private static final int STATUS_PAGE_BREAK  = 8;
	private static final int STATUS_UNSKIPABLE  = 16;

	/**
	 * Decides what onLeftClick does with a picked choice: jump to its label, call its label, or
	 * store its index in a number variable.
	 */
	private static final int SELECT_GOTO   = 1;
	private static final int SELECT_GOSUB  = 2;
	private static final int SELECT_NUM    = 3;

	private        int status = STATUS_NOT_WAITING;

	// ここから保存する変数
	private        int textX;
	private        int textY;
	/**
	 * Grid size in columns and rows; strImg is always allocated as [textCountY][textCountX].
	 */
	private        int textCountX;
	private        int textCountY;
	private        int fontSizeX;
	private        int fontSizeY;
	private        int textSpaceX;
	private        int textSpaceY;
	/**
	 * Per-character delay handed to the timer; "!s<n>", "!sd" and setSpeed change it.
	 */
	private        int speed;
	private        boolean isBold;
	private        boolean isShadow;
	private        boolean isImage;

	private        int windowColor;
	private        int windowLeft;
	private        int windowTop;
	private        int windowRight;
	private        int windowBottom;
	private        Image image;
	/**
	 * 0xRRGGBB color for the next character images; a "#rrggbb" code in the text replaces it.
	 */
	private        int textColor  = 0xffffff;
	private        int shadowColor = 0xcccccc;
	public  static final int SPEED_LOW    = 0;
	public  static final int SPEED_MEDIUM = 1;
	public  static final int SPEED_HIGH   = 2;
	/**
	 * Index into userSpeed, one of the SPEED_ constants, read when "!sd" appears.
	 */
	private        int speedCurrent = SPEED_MEDIUM;
	private        int[] userSpeed = {20, 20, 20};
	private        Font  font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Column pitch is fontWidth + textSpaceX, row pitch fontHeight + textSpaceY, measured from
	 * this font rather than fontSizeX/fontSizeY.
	 */
	private        int fontWidth  = font.charWidth('あ');					// FIXME フォントを変数で持て
	private        int fontHeight = font.getHeight();

	private        boolean visible = true;

	/**
	 * Next cell to fill; curX can equal textCountX after the last column fills, because the wrap
	 * is only done before the next printable character.
	 */
	private        int curX;
	private        int curY;
	/**
	 * Printing any of these characters inserts a click wait after it; clickWaitLevel is how many
	 * bottom rows get a page break instead.
	 */
	private        char[] clickWaitChars = new char[0];
	private        int clickWaitLevel = 0;
	private        MScripterTimer timer;

	// ここから保存しなくてもいい変数
	private        StringBuffer currentPrint = new StringBuffer();					// 現在まで出力された文字列 (strImgと意味的に重複)
	/**
	 * Pending text, consumed from the front by parseChar; embedded variables and click waits are
	 * inserted at its front so they are handled next.
	 */
	private        StringBuffer strBuf = new StringBuffer();
	/**
	 * A null cell is empty; paint ends a row at its first null.
	 */
	private        Image[][] strImg;
	private        Sprite cursor;
	/**
	 * Drives only the cursor animation, separately from the text pacing timer.
	 */
	private        MScripterTimer cursorTimer = new MScripterTimer();

	private        int selectType, numVarID;
	private        String[] selectText, selectLabel;
	/**
	 * Static, so the colors set by setSelectColor apply to every instance.
	 */
	private        static int SELECT_COLOR = 0xffffff;
	private        static int UNSELECT_COLOR = 0x999999;
	private        MScripter ms;

	/**
	 * Sets a default colored window, then loads the cursor; with no cursor image, paint just skips
	 * the cursor.
	 */
	public TextWindowLayer(MScripter ms) {
		this.ms = ms;
		// FIXME デフォルトウィンドウ
		setWindow(
				8, 16, 23, 16,                                           // text window rect
				26, 26, 0, 2, 20,                          // text adjust
				true, true,                                // font
				0x999999,                                  // window color
				  0,   0, 639, 479);                // window rect

		timer = new MScripterTimer();
		try {
			Image im = Image.createImage(MScripterConfig.TEXT_CURSOR_PATH);
			// Frames are square with side equal to the image height, so the image is read as a
			// horizontal strip of frames.
			cursor = new Sprite(im, im.getHeight(), im.getHeight());
		} catch (Exception e) {
			ms.print("テキストカーソルの読み込みに失敗しました", DebugMessage.WARNING);
			cursor = null;
		}
	}

	/**
	 * Stores each setting as a string under record "twl"; the pending buffer, cursor position and
	 * grid images are not stored, since load rebuilds them from currentPrint.
	 */
	public void save() throws RecordStoreException {
		Hashtable ht = new Hashtable();
		ht.put("status",        Integer.toString(status));
		ht.put("textX",         Integer.toString(textX));
		ht.put("textY",         Integer.toString(textY));
		ht.put("textCountX",    Integer.toString(textCountX));
		ht.put("textCountY",    Integer.toString(textCountY));
		ht.put("fontSizeX",     Integer.toString(fontSizeX));
		ht.put("fontSizeY",     Integer.toString(fontSizeY));
		ht.put("textSpaceX",    Integer.toString(textSpaceX));
		ht.put("textSpaceY",    Integer.toString(textSpaceY));
		ht.put("speed",         Integer.toString(speed));
		ht.put("isBold",        isBold   ? "true" : "false");
		ht.put("isShadow",      isShadow ? "true" : "false");
		ht.put("isImage",       isImage  ? "true" : "false");
		ht.put("windowColor",   Integer.toString(windowColor));
		ht.put("windowLeft",    Integer.toString(windowLeft));
		ht.put("windowTop",     Integer.toString(windowTop));
		ht.put("windowRight",   Integer.toString(windowRight));
		ht.put("windowBottom",  Integer.toString(windowBottom));
		ht.put("textColor",     Integer.toString(textColor));
		ht.put("shadowColor",   Integer.toString(shadowColor));
		ht.put("speedCurrent",  Integer.toString(speedCurrent));
		ht.put("userSpeedLow",    Integer.toString(userSpeed[SPEED_LOW]));
		ht.put("userSpeedMedium", Integer.toString(userSpeed[SPEED_MEDIUM]));
		ht.put("userSpeedHigh",   Integer.toString(userSpeed[SPEED_HIGH]));
		ht.put("visible",       visible ? "true" : "false");

		// 現在まで出力された文字列
		ht.put("currentPrint", currentPrint.toString());

		MScripterUtil.saveRecordStore("twl", ht);
	}

	/**
	 * Without a saved record the current state is kept unchanged.
	 */
	public void load() {
		Hashtable ht = MScripterUtil.loadRecordStore("twl");

		if(ht == null) {
			return;
		}

		try {
			status          = Integer.parseInt((String) ht.get("status"));
			textX           = Integer.parseInt((String) ht.get("textX"));
			textY           = Integer.parseInt((String) ht.get("textY"));
			textCountX      = Integer.parseInt((String) ht.get("textCountX"));
			textCountY      = Integer.parseInt((String) ht.get("textCountY"));
			// The grid must exist before the replay below, because parseChar writes into it.
			strImg          = new Image[textCountY][textCountX];
			fontSizeX       = Integer.parseInt((String) ht.get("fontSizeX"));
			fontSizeY       = Integer.parseInt((String) ht.get("fontSizeY"));
			textSpaceX      = Integer.parseInt((String) ht.get("textSpaceX"));
			textSpaceY      = Integer.parseInt((String) ht.get("textSpaceY"));
			speed           = Integer.parseInt((String) ht.get("speed"));
			isBold          = ((String) ht.get("isBold")).equals("true");
			isShadow        = ((String) ht.get("isShadow")).equals("true");
			isImage         = ((String) ht.get("isImage")).equals("true");
			windowColor     = Integer.parseInt((String) ht.get("windowColor"));
			windowLeft      = Integer.parseInt((String) ht.get("windowLeft"));
			windowTop       = Integer.parseInt((String) ht.get("windowTop"));
			windowRight     = Integer.parseInt((String) ht.get("windowRight"));
			windowBottom    = Integer.parseInt((String) ht.get("windowBottom"));
			textColor       = Integer.parseInt((String) ht.get("textColor"));
			shadowColor     = Integer.parseInt((String) ht.get("shadowColor"));
			speedCurrent    = Integer.parseInt((String) ht.get("speedCurrent"));
			userSpeed[SPEED_LOW] = Integer.parseInt((String) ht.get("userSpeedLow"));
			userSpeed[SPEED_MEDIUM] = Integer.parseInt((String) ht.get("userSpeedMedium"));
			userSpeed[SPEED_HIGH] = Integer.parseInt((String) ht.get("userSpeedHigh"));
			visible         = ((String) ht.get("visible")).equals("true");
			// Replaying the printed text sets the cursor, grid and color again; currentPrint holds
			// no '@' or '\\', so the loaded status is not touched.
			strBuf          = new StringBuffer((String) ht.get("currentPrint"));
			while(strBuf.length() >  0) {					// 保存された文字列を描き直す
				parseChar();
			}
			// The '\\' that caused a page break is never recorded in currentPrint, so its
			// look-back line break is added here.
			if((status & STATUS_PAGE_BREAK) != 0) {
				ms.getLookBackLayer().add('\n');
			}
		} catch (Exception e) {
			// A missing key or bad number stops loading here, leaving the fields read so far
			// loaded and the rest as they were.
			e.printStackTrace();
		}
	}

	/**
	 * Coordinates are in the original screen's units and are scaled by current width / original
	 * width, e.g. at 320/640 the right edge 639 becomes 319.
	 */
	public void setWindow(
			int textX,      int textY,      int textCountX, int textCountY,      // text window rect
			int fontSizeX,  int fontSizeY,  int textSpaceX, int textSpaceY, int speed,   // text adjust
			boolean isBold, boolean isShadow,      // font
			int windowColor,       // window color
			int windowLeft, int windowTop, int windowRight, int windowBottom) {      // window rect
		isImage = false;
		this.windowColor = windowColor;
		double ratio = (double) ms.getWidth() / ms.getOriginalWidth();
		this.windowLeft   = (int) (windowLeft   * ratio);
		this.windowTop    = (int) (windowTop    * ratio);
		this.windowRight  = (int) (windowRight  * ratio);
		this.windowBottom = (int) (windowBottom * ratio);
		registerWindow(textX, textY, textCountX, textCountY, fontSizeX, fontSizeY, textSpaceX, textSpaceY, speed, isBold, isShadow);
	}

	public void setWindow(
			int textX,      int textY,      int textCountX, int textCountY,
			int fontSizeX,  int fontSizeY,  int textSpaceX, int textSpaceY, int speed,
			boolean isBold, boolean isShadow,
			Image windowImage, int windowLeft, int windowTop) {      // window rect
		isImage = true;
		this.image = windowImage;
		double ratio = (double) ms.getWidth() / ms.getOriginalWidth();
		this.windowLeft   = (int) (windowLeft   * ratio);
		this.windowTop    = (int) (windowTop    * ratio);
		// Right and bottom come from the scaled left and top plus the image size.
		this.windowRight  = this.windowLeft + windowImage.getWidth();
		// The image size itself is not scaled.
		this.windowBottom = this.windowTop  + windowImage.getHeight();
		registerWindow(textX, textY, textCountX, textCountY, fontSizeX, fontSizeY, textSpaceX, textSpaceY, speed, isBold, isShadow);
	}

	/**
	 * Scales text offsets and spacing, then fits the requested grid into the window.
	 */
	private void registerWindow(int textX, int textY, int textCountX, int textCountY,      // text window rect
			int fontSizeX, int fontSizeY, int textSpaceX, int textSpaceY,                 // text adjust
			int speed, boolean isBold, boolean isShadow) {
		double ratio = (double) ms.getWidth() / ms.getOriginalWidth();
		this.textX     = (int) (textX     * ratio);
		this.textY     = (int) (textY     * ratio);
		this.fontSizeX = (int) (fontSizeX * ratio);
		this.fontSizeY = (int) (fontSizeY * ratio);
		this.textSpaceX = (int) (textSpaceX * ratio);
		this.textSpaceY = (int) (textSpaceY * ratio);

		// Cells that fit after the text offset, e.g. at ratio 1 with textX 8, textSpaceX 0 and
		// fontWidth 12, (639 - 0 - 8) / 12 = 52 columns.
		int maxCountX = (windowRight - windowLeft - this.textX) / (fontWidth  + this.textSpaceX);
		int maxCountY = (windowBottom - windowTop - this.textY) / (fontHeight + this.textSpaceY);

		this.textCountX = Math.min(textCountX, maxCountX);
		this.textCountY = Math.min(textCountY, maxCountY);
		// If column clipping lost cells, rows grow to keep the requested total, e.g. 23 x 16 = 368
		// with 20 columns gives ceil(368 / 20) = 19 rows, even past maxCountY.
		if(textCountX * textCountY > this.textCountX * this.textCountY) {
			this.textCountY = (int) Math.ceil((double) textCountX * textCountY / this.textCountX);
		}

		this.speed      = speed;
		this.isBold     = isBold;
		this.isShadow   = isShadow;
		// Reallocating drops any text already laid out.
		strImg = new Image[this.textCountY][this.textCountX];

		curY = curX = 0;
	}

	// 表示すべき文字を出し切ったら false を返す
	public boolean proc() throws TextWindowOverFlowException {
		timer.count();		// FIXME : 他とおなじように無条件でカウントしている

		// While waiting for a click or a choice nothing advances; true keeps the text reported as
		// active.
		if((status & STATUS_WAITING) != 0 || (status & STATUS_SELECT) != 0) {
			return true;
		}

		if(timer.isElapsedMillis(speed)) {
			// Replacing status here also drops the STATUS_UNSKIPABLE bit set by "!w", so clicks
			// can skip again after the wait.
			status = STATUS_NOT_WAITING;
		}

		// Consumes characters while the timer reports speed as elapsed; each printed character
		// calls backMillis(speed), and a true from parseChar (wait, page break, delay) ends this
		// call.
		while(timer.isElapsedMillis(speed)) {
			if(strBuf.length() <= 0) {
				// false means the buffer ran out; it can happen after some characters were printed
				// in this same call.
				return false;
			}

			if(parseChar()) {
				break;
			}
		}

		return true;
	}

	// 表示更新を中断すべきなら true
	private boolean parseChar() throws TextWindowOverFlowException {
		// 先頭文字を読んで strBuf から消す
		char c = strBuf.charAt(0);
		// Callers must make sure strBuf is not empty before calling.
		strBuf.deleteCharAt(0);

		// Markup characters are handled and return inside this switch; everything else falls
		// through to printing.
		switch(c) {
		case '\t':
		case ' ':
			// Spaces and tabs are dropped and never take a cell.
			return false;

		case '\n':
			// A line break only moves down when the row has content, so a line break right after a
			// wrap or an empty line adds no blank row; br throws once rows run out.
			if(curX > 0) {
				ms.getLookBackLayer().add('\n');
				br();
			}

			return false;

		case '@':		// クリック待ち
			// Click wait; like '\\', it is not recorded in currentPrint.
			status = STATUS_WAITING;
			return true;

		case '\\':		// 改ページ
			// The page break is carried out by onLeftClick, which clears the window when this wait
			// is released.
			status = STATUS_WAITING|STATUS_PAGE_BREAK;
			ms.getLookBackLayer().add('\n');
			return true;

		case '/':		// 直後の改行を無視する
			// addText ends every text with '\n', so a '/' at the end of a text still has a
			// character to read.
			char b = strBuf.charAt(0);
			if(b != '\n') {
				ms.print("/の次の文字が改行文字ではありません (" + b + ")", DebugMessage.WARNING);
			} else {
				strBuf.deleteCharAt(0);
			}
			return false;

		case '#':		// 色指定
			// Reads up to six characters after '#'. Only a valid code is recorded; on failure the
			// characters stay and are printed, and recorded, as text.
			String hex = strBuf.toString().substring(0, Math.min(6, strBuf.length()));
			try {
				// For example "#ff8000" sets 0xff8000; delete clamps to the buffer end if fewer
				// than six characters remain.
				textColor = Integer.parseInt(hex, 16);
				currentPrint.append("#" + hex);
				strBuf.delete(0, 6);
			} catch (NumberFormatException e) {
				ms.print("色指定が間違っています (#" + hex + ")", DebugMessage.WARNING);
			}
			return false;

		case '%':		// 数値埋め込み
		case '$':		// 文字埋め込み
			// readInt returns -1 when no digit follows; for example "%12" embeds the value of
			// number variable 12 and "$3" the text of string variable 3.
			int index = readInt();
			if(index < 0) {
				ms.print(c + "の次に数字がありません", DebugMessage.WARNING);
				return false;
			}
			if(index < 0 || index > 999){
				ms.print((c == '%' ? "数字" : "文字") + "変数の番号が間違っています (" + index + ")", DebugMessage.WARNING);
				return false;
			}
			if(c == '%') {
				// Inserted at the front, so the value's text is parsed next like script text,
				// markup included.
				strBuf.insert(0, ms.getNumberVariable(index));
			} else {
				strBuf.insert(0, ms.getStringVariable(index));
			}
			return false;

		case '!':		// '!' の後に s(speed) または d(delay) または w<n>(wait) が来る
			// For example "!s40" sets speed 40, "!sd" restores the user speed, "!d500" delays and
			// "!w500" waits without allowing a skip.
			char commandName = strBuf.charAt(0);
			strBuf.deleteCharAt(0);
			switch(commandName) {
			case 's':
				if(strBuf.charAt(0) == 'd') {		// !sd
					strBuf.deleteCharAt(0);
					speed = userSpeed[speedCurrent];
					return false;
				}
				int s = readInt();
				if(s < 0) {
					ms.print("!sの次に数字がありません", DebugMessage.WARNING);
					return false;
				} else {
					speed = s;
					return false;
				}
			case 'd':
				int d = readInt();
				if(d < 0) {
					ms.print("!dの次に数字がありません", DebugMessage.WARNING);
					return false;
				}
				timer.backMillis(d);
				// true ends the current consuming loop so the delay applies before the next
				// character.
				return true;
			case 'w':
				int w = readInt();
				if(w < 0) {
					ms.print("!wの次に数字がありません", DebugMessage.WARNING);
					return false;
				}
				timer.backMillis(w);
				// STATUS_UNSKIPABLE makes onLeftClick ignore clicks until proc next finds the
				// timer elapsed.
				status = STATUS_NOT_WAITING|STATUS_UNSKIPABLE;
				return true;
			}
			ms.print("!の次に s または d または w がありませんでした (" + commandName + ")", DebugMessage.WARNING);
			// An unknown letter is put back and printed as text; the '!' itself is dropped.
			strBuf.insert(0, commandName);
			return false;
		}

		// Wrapping before placing keeps a full last row from throwing until another character
		// actually needs a cell.
		if(curX >= textCountX) {		// FIXME どうして並ぶ前に改行してるのか
			br();
		}

		if(c != '_') {
			currentPrint.append(c);
			strImg[curY][curX] = MScripterUtil.string2image(String.valueOf(c), textColor);
			ms.getLookBackLayer().add(c);
			for(int i = 0; i < clickWaitChars.length; i++) {
				if(c == clickWaitChars[i]) {
					// Rows at or below textCountY - clickWaitLevel get a page break, others a
					// click wait; with 4 rows and level 1, row 3 gets '\\' and rows 0 to 2 get
					// '@'.
					strBuf.insert(0, textCountY - clickWaitLevel <= curY
							? '\\'
							: '@'
					);
					break;
				}
			}
		} else {		// '_' の次の文字は記号として解釈せずにそのまま表示する
			// The '_' is recorded too, so load replays the character as text.
			c = strBuf.charAt(0);
			// addText's trailing line break guarantees a character after '_'.
			currentPrint.append('_').append(c);
			strImg[curY][curX] = MScripterUtil.string2image(String.valueOf(c), textColor);
			ms.getLookBackLayer().add(c);
			strBuf.deleteCharAt(0);
		}
		curX++;
		// Paces output: every printed character costs one speed interval on the timer.
		timer.backMillis(speed);
		return false;
	}

	/**
	 * Reads leading decimal digits and removes them, e.g. "12abc" returns 12 and leaves "abc";
	 * with no leading digit it returns -1 and leaves the buffer alone.
	 */
	private int readInt() {
		int index = 0;

		// Stops at the first non-digit; the trailing '\n' from addText ensures one exists, and
		// more digits than an int holds make parseInt throw NumberFormatException.
		while(Character.isDigit(strBuf.charAt(index))) {
			index++;
		}

		if(index == 0) {
			return -1;
		}

		int ret = Integer.parseInt(strBuf.toString().substring(0, index), 10);
		strBuf.delete(0, index);
		return ret;
	}

	/**
	 * Records the break in currentPrint before checking, and on overflow leaves curY equal to
	 * textCountY for the caller to handle.
	 */
	public void  br() throws TextWindowOverFlowException {
		curX = 0;
		curY++;
		currentPrint.append('\n');
		if(curY >= textCountY) {
			throw new TextWindowOverFlowException();
		}
	}

	public void paint(Graphics g) {
		if(!visible) {
			return;
		}

		// Used as the pointer's y for highlighting the choice under it, with the same row test as
		// onLeftClick.
		int my = ms.getY();

		if(isImage) {
			g.drawImage(image, windowLeft, windowTop, Graphics.TOP|Graphics.LEFT);
		}

		// Cell images are drawn horizontally centered, so x starts at the middle of the first
		// cell.
		int x = windowLeft + textX + fontWidth / 2;
		int y = windowTop  + textY;
		for(int i = 0; i < textCountY; i++) {
			x = windowLeft + textX + fontWidth / 2;
			for(int j = 0; j < textCountX; j++) {
				if(strImg[i][j] == null) {
					break;
				}

				// Returning here also skips the choice list and cursor below.
				if(i >= curY && j >= curX) {
					return;
				}

				g.drawImage(strImg[i][j], x, y, Graphics.TOP|Graphics.HCENTER);
				x += fontWidth + textSpaceX;
			}
			y += fontHeight + textSpaceY;
		}

		if((status & STATUS_SELECT) != 0) {
			int len = selectText.length;
			// Choices start on the row after partial text, or on the current row when it is empty,
			// e.g. curY 2 and curX 5 puts the first choice on row 3.
			int currentY = curY + (curX == 0 ? 0 : 1);
			for(int i = 0; i < len; i++) {
				x = windowLeft + textX;
				y = windowTop  + textY + currentY * (fontHeight + textSpaceY);
				if(y <= my && my <= y + fontHeight) {
					g.setColor(SELECT_COLOR);
				} else {
					g.setColor(UNSELECT_COLOR);
				}

				g.setFont(MScripterConfig.DEFAULT_FONT);
				g.drawString(selectText[i], x, y, Graphics.TOP | Graphics.LEFT);
				currentY++;
			}
		}

		// The cursor shows only during a click wait or page break, never over a choice list.
		if(cursor != null && (status & STATUS_WAITING) != 0 && (status & STATUS_SELECT) == 0) {
			cursorTimer.count();
			if(cursorTimer.isElapsedMillis(MScripterConfig.TEXT_CURSOR_CHANGE_TIME)) {
				cursorTimer.reset();
				cursor.nextFrame();
			}
			int cx, cy;
			// A full row puts the cursor at the start of the next row.
			if(curX == textCountX) {		// 行末
				cx = 0;
				cy = curY + 1;
			} else  if(curX == 0 && curY > 0) {		// 改行直後
				int j;

				for(j = 0; j < textCountX; j++) {
					if(strImg[curY - 1][j] == null) {
						break;
					}
				}

				if(j < textCountX) {		// 前の行が終端でない
					cx = j;
					cy = curY - 1;
				} else {
					cx = curX;
					cy = curY;
				}
			} else {
				cx = curX;
				cy = curY;
			}

			// Unlike the glyphs, the cursor is placed at the cell's left edge.
			x = windowLeft + textX + cx * (fontWidth + textSpaceX);
			y = windowTop  + textY + cy * (fontHeight + textSpaceY);
			cursor.setPosition(x, y);
			cursor.paint(g);
		}
	}

	/**
	 * Returns true when a choice is pending, the text was fast-forwarded, or a "!w" wait blocks
	 * the click; false when there was nothing to show or a wait was released.
	 */
	public boolean onLeftClick(int mx, int my) throws TextWindowOverFlowException {
		int x, y;

		if((status & STATUS_SELECT) != 0) {
			int len = selectText.length;
			int currentY = curY + (curX == 0 ? 0 : 1);
			for(int i = 0; i < len; i++) {
				x = windowLeft + textX;
				y = windowTop  + textY + currentY * (fontHeight + textSpaceY);
				// The hit test compares only my against each choice row's vertical span.
				if(y <= my && my <= y + fontHeight) {
					if(selectType == SELECT_GOTO) {
						if(!ms.getParser().commandGoto(new String[] { selectLabel[i] })) {
							ms.print("select 命令のラベルが見つかりません (" + selectLabel[i] + ")", DebugMessage.ERROR);
						}
					} else if(selectType == SELECT_GOSUB) {
						if(!ms.getParser().commandGoSub(new String[] { selectLabel[i] })) {
							ms.print("selgosub 命令のラベルが見つかりません (" + selectLabel[i] + ")", DebugMessage.ERROR);
						}
					} else if(selectType == SELECT_NUM) {
						// Stores the zero-based index, e.g. the second choice stores 1.
						ms.setNumberVariable(numVarID, i);
					}
					// The window is cleared after any hit, even when the label lookup failed.
					clearText();
					status = STATUS_NOT_WAITING;
					return true;
				}
				currentY++;
			}
			// A click outside every choice leaves select mode active.
			return true;		// どの選択肢にも当たらなかった
		}

		if(strBuf.length() <= 0 && (status & STATUS_NOT_WAITING) != 0) {		// 表示する文字がなく、待機もしていない
			status = STATUS_NOT_WAITING;
			return false;
		}

		if((status & STATUS_NOT_WAITING) != 0) {		// 待機してないなら次の待機まで早送りする
			if((status & STATUS_UNSKIPABLE) != 0) {
				return true;
			}
			// Fast-forwards until a '@' or '\\' is consumed, including ones inserted for
			// clickWaitChars; delays are not waited for, and an overflow from br propagates.
			while(strBuf.length() > 0) {
				char c = strBuf.charAt(0);
				parseChar();
				if(c == '\\' || c == '@') {
					break;
				}
			}
			timer.reset();
			return true;
		} else {		// 待機しているなら待機状態を解除する
			// Only a page break clears the grid; a plain click wait keeps the text on screen.
			if((status & STATUS_PAGE_BREAK) != 0) {
				clearText();
			}
			timer.reset();
			status = STATUS_NOT_WAITING;
			return false;
		}
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	// \ か @ を含むなら true
	public boolean addText(String s) {
		// Adding text always shows the window again.
		setVisible(true);
		// The timer restarts only when idle, so pacing of text already in progress continues.
		if(strBuf.length() <= 0) {
			timer.reset();
		}
		strBuf.append(s);
		strBuf.append('\n');		// 各テキストの終わりで必ず改行する

		// Only s itself is checked, not waits that clickWaitChars or variable text may insert
		// later.
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c == '\\' || c == '@') {
				return true;
			}
		}
		return false;
	}

	/**
	 * currentPrint restarts with the current color, so a load replay begins in the right color.
	 */
	public void clearText() {
		this.currentPrint = new StringBuffer();
		// For example textColor 0xff gives "ff", padded to "0000ff".
		String hex = Integer.toString(textColor, 16);
		while(hex.length() < 6) {		// parseChar は色指定を6桁で読む
			hex = "0" + hex;
		}
		this.currentPrint.append("#" + hex);
		curY = curX = 0;

        for(int i = 0; i < textCountY; i++) {
			for(int j = 0; j < textCountX; j++) {
				strImg[i][j] = null;
			}
		}

        while(strBuf.length() > 0 && strBuf.charAt(0) == '\n') {		// 先頭の改行を読み飛ばす
			strBuf.deleteCharAt(0);
		}
	}

	/**
	 * The array is kept as given, so later changes to it take effect.
	 */
	public void setClickWaitChars(char[] clickWaitChars, int clickWaitLevel) {
		this.clickWaitChars = clickWaitChars;
		this.clickWaitLevel = clickWaitLevel;
	}

	// TODO : decide if should return a boolean
	public void setSpeed(int speed) {
		// Negative values are rejected and keep the old speed; zero is accepted.
		if(speed < 0) {
			ms.print("文字速度を負の値に設定しようとしました", DebugMessage.ERROR);
			return;
		}
		this.speed = speed;
	}

	public void setSpeedAsUserSpeed(int speedType) {
		// No range check, and speedType must be SPEED_LOW, SPEED_MEDIUM or SPEED_HIGH. Takes effect
		// at the next "!sd".
		speedCurrent = speedType;
	}

	/**
	 * The new values take effect at the next "!sd".
	 */
	public void setUserSpeed(int speedLow, int speedMedium, int speedHigh) {
		this.userSpeed[SPEED_LOW] = speedLow;
		this.userSpeed[SPEED_MEDIUM] = speedMedium;
		this.userSpeed[SPEED_HIGH] = speedHigh;
	}

	/**
	 * Remaining text is printed first so the choices appear below it; status is then replaced,
	 * dropping any wait set during that flush.
	 */
	public void setSelect(String[] selectText, String[] selectLabel, boolean isGoSub) {
		setSelectRegister();
		this.selectText = selectText;
		this.selectLabel = selectLabel;
		status = STATUS_SELECT;
		this.selectType = (isGoSub ? SELECT_GOSUB : SELECT_GOTO);
	}

	public void setSelect(String[] selectText, int numVarIndex) {
		setSelectRegister();
		this.selectText = selectText;
		this.numVarID = numVarIndex;
		status = STATUS_SELECT;
		this.selectType = SELECT_NUM;
	}

	private void setSelectRegister() {		// 残りのテキストをすべて表示する
		// An overflow or other exception during the flush is printed and swallowed, leaving the
		// rest of the buffer unprinted.
		try {
			while(strBuf.length () > 0) {
				parseChar();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static fields, so the change applies to every instance.
	 */
	public void setSelectColor(int selectColor, int unSelectColor) {
		SELECT_COLOR = selectColor;
		UNSELECT_COLOR = unSelectColor;
	}

}
