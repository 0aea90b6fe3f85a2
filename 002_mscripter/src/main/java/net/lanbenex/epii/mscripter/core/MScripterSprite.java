/*
 * Builds an animated foreground sprite, either from a descriptor string or from ready-made frames,
 * and draws it with timed frame changes. The string constructor first calls splitImageString to
 * cut the descriptor into transparency, animation and file parts, then loads the file. Next,
 * parseAnime sets frameCount and loopType and allocates the frames and times arrays. Only after
 * that does parseTrans cut the image into equal-width cells and fill those arrays, so that order
 * is required. Once built, setVisible(true) starts the timer, and each paint call may advance
 * currentFrame according to loopType before drawing at the stored position and anchor.
 */
package net.lanbenex.epii.mscripter.core;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.lanbenex.epii.mscripter.MScripterUtil;

/**
 * ゲームのスプライトとして移動をするイメージ・クラス。
 * 前景画像を表し、アニメーション機能もある。
 */
public class MScripterSprite {
	
	/**
	 * Used when the descriptor gives no animation part: one cell shown for 9999 ms with loop type
	 * 3, which is LOOP_NONE.
	 */
	public static String DEFAULT_ANIME = "1, 9999, 3";
	/**
	 * Per-channel tolerance for colour keys. A pixel is cleared when its red, green and blue each
	 * lie within this distance of the key. With 0x10, a key of 0x808080 also clears 0x909090 but
	 * not 0x918080.
	 */
	public static int TRANS_DEPTH = 0x10;
	/**
	 * Threshold for proceedTransA. A pixel is cleared when 0xFF minus its mask pixel's blue byte
	 * is below this value, which means mask blue values from 0xE0 to 0xFF give transparency.
	 */
	public static int TRANS_DEPTH_ALPHA = 0x20;
	
	/**
	 * Values of the descriptor's last number; paint switches on them to decide how currentFrame
	 * advances.
	 */
	public static final int LOOP_NORMAL = 0;
	public static final int LOOP_STOP = 1;
	public static final int LOOP_REVERSE = 2;
	public static final int LOOP_NONE = 3;
	
	MScripter ms;
	
	private String imageString = null;
	
	private int  x = 0;
	private int  y = 0;
	private int  anchor = Graphics.TOP | Graphics.LEFT;
	
	/**
	 * Step added to currentFrame in LOOP_REVERSE mode; paint flips it between 1 and -1 at either
	 * end.
	 */
	private int  loopDirection = 1;
	
	private boolean visible = false;
	/**
	 * Milliseconds of the last frame change. setVisible(true) and every frame change reset it, so
	 * each cell's time counts from that moment.
	 */
	private long lastTime;
	
	private int currentFrame = 0;
	private int loopType;
	private int frameCount;
	/**
	 * frames and times run in parallel with one entry per cell and frameCount entries each; times
	 * holds milliseconds.
	 */
	private Image[] frames;
	private int[] times;
	
	/**
	 * @param imageString	スプライトを表す文字列。
	 * ::
	 * [:[透過形式][/アニメ指定];]画像ファイル
	 * ::
	 * 透過形式: a, l, r, c, #rvvbb [default:MScripter.getDefaultTransMode()]
	 * アニメ指定: セル数, 表示時間, ループ形式 / セル数, &lt;n1, n2, ... , nn&gt;, ループ形式
	 * 画像ファイル: 画像ファイル名を指定する
	 * ::
	 * "#rvvbb"の形式で指定されたピクセル値と一致(誤差範囲は、TRANS_DEPTH。デフォルトでは16)するもの
	 * は透明色にされる。
	 * ループ形式は、以下の４種類から選ぶ。
	 * *0・・・繰り返し
	 * *1・・・最終フレームで停止
	 * *2・・・往復(第１フレーム・最終フレームは１回表示)
	 * *3・・・停止(表示のみ・時間は無関係)
	 * ::
	 * n1, ..., nnは、各セルの表示時間。
	 */
	public MScripterSprite(MScripter ms, String imageString) throws Exception {
		this.ms = ms;
		this.imageString = imageString;
		// Every parse failure is printed, then rethrown as a plain Exception whose Japanese
		// message names the kind of failure. The final clause takes whatever the three specific
		// clauses do not match.
		try {
			parseImageString(imageString);
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("ファイルの読み込みに失敗しました (" + e.getMessage() + ")");
		} catch (ImageStringFormatException e) {
			e.printStackTrace();
			throw new Exception("画像指定文字列の文法エラーが発生しました :\n" + e.getMessage());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			throw new Exception("数字であるべきところが数字ではありません :\n" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("予期しないエラーです :\n" + e.getMessage());
		}
	}
	
	/**
	 * 生成された画像により直接このインスタンスを生成します。
	 */
	public MScripterSprite(MScripter ms, Image[] frames, int[] times, int loopType) {
		this.ms = ms;
		this.frames = frames;
		this.times = times;
		this.loopType = loopType;
		
		// The arrays are stored as given, not copied. frames and times must have the same length,
		// or the constructor throws.
		frameCount = frames.length;
		if (frameCount != times.length) {
			throw new IllegalArgumentException("フレーム数と切り替え時間数が異なります");
		}
	}
	
	/**
	 * @param imageString ::
	 * [:[透過形式/アニメ指定;]]画像ファイル
	 * ::
	 * 透過形式: a, l, r, c, #rvvbb [default:MScripter.getDefaultTransMode()]
	 * アニメ指定: セル数, [フレームごとの表示時間数, ...,] ループ形式
	 * 画像ファイル: 画像ファイル名を指定する
	 * ::
	 * "#rvvbb"の形式で指定されたピクセル値と一致(誤差範囲は、TRANS_DEPTH。デフォルトでは16)するもの
	 * は透明色にされる。
	 * ループ形式は、以下の４種類から選ぶ。
	 * *0・・・繰り返し
	 * *1・・・最終フレームで停止
	 * *2・・・往復(第１フレーム・最終フレームは１回表示)
	 * *3・・・停止(表示のみ・時間は無関係)
	 * ::
	 * 各セルの表示時間数をカンマ区切りで入力する可能もある。この場合は、'<' '>' で囲む必要がある。
	 */
	private void parseImageString(String imageString)
		throws IOException, ImageStringFormatException, NumberFormatException {

		// splitImageString always returns three strings, any of which may be empty. Empty
		// transparency and animation parts fall back to the defaults below. An empty descriptor
		// therefore fails on the missing file name.
		String[] imageInf = splitImageString(imageString.trim());
		
		String transStr = imageInf[0].trim();
		String animeStr = imageInf[1].trim();
		String imageFileStr = imageInf[2].trim();
		
		// デフォルト設定
		if (transStr.length() <= 0) {
			transStr = ms.getDefaultTransMode();
		}
		if (animeStr.length() <= 0) {
			animeStr = DEFAULT_ANIME;
		}
		
		// 画像ファイル指定のチェック
		if (imageFileStr.length() < 1) {
			throw new ImageStringFormatException("画像ファイルを指定してください");
		}
		
		// 画像生成
		Image image = MScripterUtil.createImage(imageFileStr);
		if (image == null) {
			throw new IOException(imageFileStr);
		}
		
		// アニメ作成
		parseAnime(animeStr);
		
		// 透過処理
		parseTrans(transStr, image);
		
	}
	 
	private void parseTrans(String transStr, Image image) throws ImageStringFormatException {
		int transMode;
		int transColor = 0x0000;
		// The single letters choose a mode: a takes a mask from each cell's right half, l keys on
		// the top-left pixel, r keys on the top-right pixel, and c copies the cell as it is. A '#'
		// followed by six hex digits keys on that colour instead.
		if (transStr.compareTo("a") == 0) {
			transMode = 0;
		} else if (transStr.compareTo("l") == 0) {
			transMode = 1;
		} else if (transStr.compareTo("r") == 0) {
			transMode = 2;
		} else if (transStr.compareTo("c") == 0) {
			transMode = 3;
		} else if (transStr.charAt(0) == '#') {
			if (transStr.length() != 7) {
				throw new ImageStringFormatException("透過形式が間違っています");
			}
			transMode = 4;
			// For example, '#FF00FF' parses to 0xFF00FF; the mask keeps only the low 24 bits.
			transColor = 0x00FFFFFF & Integer.parseInt(transStr.substring(1), 16);
		} else {
			throw new ImageStringFormatException("透過形式が間違っています");
		}
		
		// Cells lie side by side across the image. A 96-pixel-wide image with three cells gives
		// 32-pixel cells at x 0, 32 and 64. Any leftover columns at the right edge are dropped.
		int frameWidth = image.getWidth() / frameCount;
		int frameHeight= image.getHeight();
		for (int i = 0; i < frameCount; i++) {
			int x = frameWidth * i;
			int y = 0;
			switch (transMode) {
			// In mode a each cell holds the picture and its mask side by side, so the resulting
			// frame is half the cell width.
			case 0: frames[i] = proceedTransA(image, x, y, frameWidth, frameHeight); break;
			case 1: frames[i] = proceedTransL(image, x, y, frameWidth, frameHeight); break;
			case 2: frames[i] = proceedTransR(image, x, y, frameWidth, frameHeight); break;
			case 3: frames[i] = proceedTransC(image, x, y, frameWidth, frameHeight); break;
			case 4: frames[i] = proceedTransColor(image, x, y, frameWidth, frameHeight, transColor); break;
			}
		}
	}
	
	private void parseAnime(String animeStr)
		throws ImageStringFormatException {
		
		// Two forms are accepted. '3, 100, 0' shows each of 3 cells for 100 ms and loops normally.
		// '3, <100, 200, 300>, 2' gives one time per cell inside angle brackets, so the split
		// yields frameCount + 2 parts.
		String[] animePart = MScripterUtil.split(animeStr, ',');
		
		// 数字のチェック
		if (animePart.length < 3) {
			throw new ImageStringFormatException("アニメ指定が間違っています (" + animeStr + ") :\n3つ以上の数値を指定してください");
		}
		for (int i = 0; i < animePart.length; i++) {
			animePart[i] = animePart[i].trim();
			if (animePart[i].length() < 1) {
				throw new ImageStringFormatException("アニメ指定が間違っています (" + animeStr + ") :\n数字がありません");
			}
		}
		
		frameCount = Integer.parseInt(animePart[0]);
		if (frameCount < 1) {
			throw new ImageStringFormatException("アニメ指定が間違っています (" + animeStr + ") :\nセル数は1以上でなければなりません");
		}
		frames = new Image[frameCount];
		times = new int[frameCount];
		
		// The brackets are stripped in place from the first and last time parts before parsing.
		// For '2, <50, 80>, 0' the parts become 2, 50, 80 and 0.
		if (animePart[1].charAt(0) == '<') {
			if (animePart.length != frameCount + 2) {
				throw new ImageStringFormatException("アニメ指定が間違っています (" + animeStr + ") :\n1コマの時間をセル数と同じだけ指定してください");
			}
			animePart[1] = animePart[1].substring(1);
			if (animePart[frameCount].charAt(animePart[frameCount].length() - 1) != '>') {
				throw new ImageStringFormatException("アニメ指定が間違っています (" + animeStr + ") :\n'>' が見つからないか、不正な位置にあります");
			}
			animePart[frameCount] = animePart[frameCount].substring(0, animePart[frameCount].length() - 1);
			for (int i = 0; i < frameCount; i++) {
				times[i] = Integer.parseInt(animePart[i + 1]);
				if (times[i] < 0) {
					throw new ImageStringFormatException("アニメ指定が間違っています (" + animeStr + ") :\n時間は正数でなければなりません");
				}
			}
			// The loop type is always the last part.
			loopType = Integer.parseInt(animePart[animePart.length - 1]);
			if (loopType < 0 || loopType > 3) {
				throw new ImageStringFormatException("アニメ指定が間違っています (" + animeStr + ") :\nループ形式は0以上3以下の数字を指定してください");
			}
			// A single cell never needs to advance, so any loop type is replaced by LOOP_NONE.
			if (frameCount == 1) {
				loopType = LOOP_NONE;
			}
		} else {
			if (animePart.length != 3) {
				throw new ImageStringFormatException("アニメ指定が間違っています (" + animeStr + ") :\n数字の数が3個ではありません");
			}
			
			// Zero is accepted as a time. paint then advances on any call made at least one
			// millisecond after the last change.
			int eachtime = Integer.parseInt(animePart[1]);
			loopType = Integer.parseInt(animePart[2]);
			if (eachtime < 0) {
				throw new ImageStringFormatException("アニメ指定が間違っています (" + animeStr + ") :\n時間は正数でなければなりません");
			}
			if (loopType < 0 || loopType > 3) {
				throw new ImageStringFormatException("アニメ指定が間違っています (" + animeStr + ") :\nループ形式は0以上3以下の数字を指定してください");
			}
			if (frameCount == 1) {
				loopType = LOOP_NONE;
			}
			for (int i = 0; i < frameCount; i++) {
				times[i] = eachtime;
			}
		}
		
	}
	
	
	/**
	 * Returns {transparency, animation, file}. Without a leading ':', the whole string is the file
	 * name. Otherwise the text between ':' and the first ';' is split at its first '/'. So
	 * ':r/2,100,0;pic.png' gives 'r', '2,100,0' and 'pic.png', and ':c;pic.png' leaves the
	 * animation part empty.
	 */
	private String[] splitImageString(String str) throws ImageStringFormatException {
		String transStr = "", animeStr = "", imageFileStr = "";
		String[] result = { transStr, animeStr, imageFileStr };
		
		if (str.length() < 1) {
			return result;
		}
		if (str.charAt(0) != ':') {
			imageFileStr = str;
			result[2] = imageFileStr;
			return result;
		}
		
		int transAnimeIndex = 1;
		while (transAnimeIndex < str.length() && str.charAt(transAnimeIndex) != ';') {
			transAnimeIndex++;
		}
		// A leading ':' with no ';' after it is a syntax error.
		if (transAnimeIndex >= str.length()) {
			throw new ImageStringFormatException("';' が見つかりません");
		}
		imageFileStr = str.substring(transAnimeIndex + 1);
		result[2] = imageFileStr;
		
		String transAnimeStr = str.substring(1, transAnimeIndex);
		int animeStartIndex = 0;
		while (animeStartIndex < transAnimeStr.length() && transAnimeStr.charAt(animeStartIndex) != '/') {
			animeStartIndex++;
		}
		transStr = transAnimeStr.substring(0, animeStartIndex);
		animeStr = (animeStartIndex < transAnimeStr.length()) ? transAnimeStr.substring(animeStartIndex + 1) : "";
		result[0] = transStr;
		result[1] = animeStr;
		return result;
	}
	
	/**
	 * 前半分を画像にし、後半分を透過率にします
	 */
	public static Image proceedTransA(Image src, int sx, int sy, int w, int h) {
		int[] img;
		int[] alpha;
		
		// The left half of the cell is read as the picture and the right half as the mask, each
		// w/2 wide. With an odd w, the last column is ignored.
		img = new int[w / 2 * h];
		src.getRGB(img, 0, w / 2, sx, sy, w / 2, h);
		alpha = new int[w / 2 * h];
		src.getRGB(alpha, 0, w / 2, sx + w / 2, sy, w / 2, h);
		
		for (int i = 0; i < w / 2 * h; i++) {
			// a is the inverted blue byte of the mask. Where it is below TRANS_DEPTH_ALPHA, the
			// picture pixel becomes fully transparent white; other pixels keep their own alpha.
			int  a = 0xFF - (alpha[i] & 0xFF);
			if (a < TRANS_DEPTH_ALPHA) {
				img[i] = 0x00FFFFFF;
			}
		}
		
		return Image.createRGBImage(img, w / 2, h, true);
	}
	
	public static Image proceedTransL(Image src, int sx, int sy, int w, int h) {
		// 画像の左上のピクセルを基準にすべて透明色にする
		int  img[] = new int[w * h];
		src.getRGB(img, 0, w, sx, sy, w, h);
		// img[0] is the cell's top-left pixel, because the cell is read from offset 0 with scan
		// length w.
		return proceedTransColor(img, w, h, img[0]);
		}
	public static Image proceedTransR(Image src, int sx, int sy, int w, int h) {
		// 画像の右上のピクセルを基準にすべて透明色にする
		int  img[] = new int[w * h];
		src.getRGB(img, 0, w, sx, sy, w, h);
		// img[w - 1] is the last pixel of the first row, which is the cell's top-right corner.
		return proceedTransColor(img, w, h, img[w - 1]);
	}
	
	/**
	 * Copies the cell and keeps its own alpha channel, since createRGBImage is asked to process
	 * alpha; no colour key is applied.
	 */
	public static Image proceedTransC(Image src, int sx, int sy, int w, int h) {
		int  img[] = new int[w * h];
		src.getRGB(img, 0, w, sx, sy, w, h);
		
		return Image.createRGBImage(img, w, h, true);
	}
	public static Image proceedTransColor(Image src, int sx, int sy, int w, int h, int color) {
		int  img[] = new int[w * h];
		src.getRGB(img, 0, w, sx, sy, w, h);
		return proceedTransColor(img, w, h, color);
	}
	/**
	 * Changes the array in place and compares only the RGB channels, ignoring alpha. With the key
	 * 0x00FF00, pixel 0x0AF005 differs by 10, 15 and 5. It is therefore cleared to 0x00FFFFFF,
	 * whose zero alpha makes it transparent.
	 */
	public static Image proceedTransColor(int img[], int w, int h, int color) {
		int  b = (color >> 0) & 0xFF;
		int  g = (color >> 8) & 0xFF;
		int  r = (color >> 16) & 0xFF;
		
		// 透過処理
		for (int i = 0; i < w * h; i++) {
			int b2 = (img[i] >> 0) & 0xFF;
			int g2 = (img[i] >> 8) & 0xFF;
			int r2 = (img[i] >> 16) & 0xFF;
			
			if (Math.abs(b - b2) <= TRANS_DEPTH
			    && Math.abs(g - g2) <= TRANS_DEPTH
			    && Math.abs(r - r2) <= TRANS_DEPTH) {
				img[i] = 0x00FFFFFF;
			}
		}
		
		return Image.createRGBImage(img, w, h, true);
	}
	
	public void setVisible(boolean visible) {
		// Showing the sprite restarts the current cell's timer, so time spent hidden does not skip
		// frames. Hiding leaves lastTime as it is.
		if (visible) {
			lastTime = System.currentTimeMillis();
		}
		this.visible = visible;
	}
	public boolean getVisible() {
		return this.visible;
	}
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		// This overload resets the anchor to top-left.
		this.anchor = Graphics.TOP | Graphics.LEFT;
	}
	public void setPosition(int x, int y, int anchor) {
		this.x = x;
		this.y = y;
		this.anchor = anchor;
	}
	public int getX() {
		return    x;
	}
	public int getY() {
		return    y;
	}
	public int getAnchor() {
		return    anchor;
	}
	public boolean isCovered(int tx, int ty) {
		int w = frames[currentFrame].getWidth();
		int h = frames[currentFrame].getHeight();
		// Tests the point against the current frame's size measured from x and y. Both edges are
		// excluded, so a point on the border counts as outside.
		return x < tx && tx < x + w
			&& y < ty && ty < y + h;
	}
	
	/**
	 * きちんと初期化されていれば、この戻り値はゼロ以外となる筈。
	 */
	public int getFrameCount() {
		return    frameCount;
	}
	public int getCurrentFrame() {
		return    currentFrame;
	}
	/**
	 * Accepts 0 to frameCount - 1. lastTime is not reset, so the new cell may change on the next
	 * paint.
	 */
	public void setCurrentFrame(int c) {
		if (c < 0 || c >= frameCount) {
			throw new IllegalArgumentException("フレーム番号が間違っています");
		}
		currentFrame = c;
	}
	
	public void paint(Graphics g) {
		if (! visible) {
			return;
		}
		
		// 表示時間を過ぎていればフレームを進め、画像を描画する
		if (System.currentTimeMillis() - lastTime > times[currentFrame]) {
			lastTime = System.currentTimeMillis();
			switch (loopType) {
			case LOOP_NORMAL:
				currentFrame = (currentFrame + 1) % frameCount;
				break;
			case LOOP_STOP:
				if (currentFrame < frameCount - 1) {
					currentFrame++;
				}
				break;
			case LOOP_REVERSE:
				// Reverse mode bounces. With 4 cells the sequence is 0,1,2,3,2,1,0,1: overshooting
				// to 4 jumps to 2 and overshooting to -1 jumps to 1, so each end cell shows once
				// per pass.
				currentFrame += loopDirection;
				if (currentFrame < 0) {
					currentFrame = 1;
					loopDirection = 1;
				}
				if (currentFrame >= frameCount) {
					currentFrame = frameCount - 2;
					loopDirection = -1;
				}
				break;
			case LOOP_NONE:
				break;
			}
		}
		
		g.drawImage(frames[currentFrame], x, y, anchor);
	}
	
	/**
	 * Returns the descriptor given to the string constructor; sprites built from frames return
	 * null.
	 */
	public String getImageString() {
		return imageString;
	}
	
}
