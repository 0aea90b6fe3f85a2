package net.lanbenex.epii.mscripter.core.layer;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

import net.lanbenex.epii.mscripter.MScripterUtil;
import net.lanbenex.epii.mscripter.core.MScripter;
import net.lanbenex.epii.mscripter.core.MScripterSprite;

/**
 * スプライトレイヤ
 *
 */
public class SpriteLayer {
	// 定数
	/** スプライトの数 */
	public static final int MAX_NUMBER = 350;
	/** スプライトの数 (ユーザ使用分) */
	public static final int MAX_NUMBER_USER = 256;
	/** 番号をオーバーライドするボタンの開始番号 */
	public static final int BUTTON_BEGIN = 300;

	private MScripter ms;

	/**
	 * Sized MAX_NUMBER + 1 so that number 350 is a valid index. Numbers from BUTTON_BEGIN up hold
	 * button sprites that clearAllButton removes.
	 */
	private MScripterSprite[] sprites = new MScripterSprite[MAX_NUMBER + 1];
	private int[] buttonNumber = new int[MAX_NUMBER + 1];

	/**
	 * コンストラクタ。
	 *
	 * @param ms MScripter クラスのインスタンス
	 */
	public SpriteLayer(MScripter ms) {
		this.ms = ms;
	}

	/**
	 * データを RMS に保存する。
	 *
	 * @exception RecordStoreException データの保存に失敗した場合に発生
	 */
	public void save() throws RecordStoreException {
		Hashtable h = new Hashtable();

		// Only numbers below BUTTON_BEGIN are saved. A button number is saved only when it is
		// positive, and load leaves it unchanged when the key is absent.
		for(int i = 0; i < BUTTON_BEGIN; i++) {
			if(sprites[i] != null) {
				h.put("sprite" + i, sprites[i].getImageString());
				h.put("spriteX" + i, Integer.toString(sprites[i].getX()));
				h.put("spriteY" + i, Integer.toString(sprites[i].getY()));
				h.put("spriteAnchor" + i, Integer.toString(sprites[i].getAnchor()));
				h.put("spriteVisible" + i, sprites[i].getVisible() ? "true" : "false");

				if(buttonNumber[i] > 0)
					h.put("button" + i, Integer.toString(buttonNumber[i]));
			}
		}

		MScripterUtil.saveRecordStore("spl", h);
	}
	/**
	 * データを RMS から読み込む。
	 */
	public void load() {
		Hashtable h = MScripterUtil.loadRecordStore("spl");

		if(h == null) // データがない場合
			return;

		// Any missing key or bad number ends loading. Slots already read stay set, and the rest
		// keep their earlier contents.
		try  {
			for(int i = 0; i < BUTTON_BEGIN; i++) {
				if(h.containsKey("sprite" + i)) {
					sprites[i] = new MScripterSprite(ms, (String)h.get("sprite" + i));

					sprites[i].setVisible(((String)h.get("spriteVisible" + i)).equals("true"));

					int x = Integer.parseInt((String)h.get("spriteX" + i));
					int y = Integer.parseInt((String)h.get("spriteY" + i));
					int anchor = Integer.parseInt((String)h.get("spriteAnchor" + i));
					sprites[i].setPosition(x, y, anchor);

					if(h.containsKey("button" + i))
						buttonNumber[i] = Integer.parseInt((String)h.get("button" + i));
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * スプライト番号が正しいかを調べる。
	 *
	 * @param i スプライト番号
	 */
	public boolean isValidSpriteNumber(int i) {
		if(i >= 0 && i <= MAX_NUMBER && sprites[i] != null)
			return true;
		else
			return false;
	}
	/**
	 * スプライトを指定する。
	 *
	 * @param i スプライト番号
	 * @param name スプライト
	 * @param x 名前付きスプライトのX (元の解像度基準)
	 * @param y 名前付きスプライトのY (元の解像度基準)
	 * @param visible スプライトの表示状態
	 *
	 * @exception Exception スプライトの設定に失敗した場合
	 */
	public void set(int i, String name, int x, int y, boolean visible)
		throws Exception {
		try {
			// x and y are scaled from the original to the actual resolution. For example, with
			// original width 240 and screen width 480, x = 100 becomes 200. The multiplication
			// comes before the division to keep integer precision.
			MScripterSprite s;
			s = new MScripterSprite(ms, name);

			// 座標などの設定
			s.setPosition(x * ms.getWidth() / ms.getOriginalWidth(),
					y * ms.getHeight() / ms.getOriginalHeight(),
					Graphics.TOP | Graphics.LEFT);
			s.setVisible(visible);

			// Stored only after the sprite is fully built, so a failure leaves the old sprite in
			// slot i.
			sprites[i] = s;
		}
		catch(Exception e) {
			throw new Exception("スプライトの作成に失敗しました :\n" + e.getMessage());
		}
	}
	/**
	 * スプライトを指定する。
	 *
	 * @param i スプライト番号
	 * @param s スプライト
	 *
	 * @exception IllegalArgumentException 番号が不正な値の場合
	 */
	public void set(int i, MScripterSprite s) {
		if(i < 0 || i > MAX_NUMBER)
			throw new IllegalArgumentException("スプライト番号が無効です (" + i + ")");

		sprites[i] = s;
	}
	/**
	 * スプライトを消す。
	 *
	 * @param i スプライト番号 (負の場合すべて)
	 *
	 * @exception IllegalArgumentException 番号が大きすぎる場合に発生
	 */
	public void clear(int i) throws IllegalArgumentException {
		// A negative number clears every sprite and button number.
		if(i < 0) { // すべてクリア
			for(int k = 0; k <= MAX_NUMBER; k++) {
				sprites[k] = null;
				buttonNumber[k] = 0;
			}
		}
		else if(i <= MAX_NUMBER) { // 特定のスプライトをクリア
			sprites[i] = null;
			// Also drops the button number, so a later sprite in this slot is not a button.
			buttonNumber[i] = 0;
		}
		else
			throw new IllegalArgumentException("スプライト番号が大きすぎます");
	}
	/**
	 * スプライトを表示/消去する。
	 *
	 * @param i スプライト番号
	 * @param visible 表示状態
	 *
	 * @exception IllegalArgumentException スプライトが設定されていない場合に発生
	 */
	public void setVisible(int i, boolean visible) throws IllegalArgumentException {
		if(isValidSpriteNumber(i))
			sprites[i].setVisible(visible);
		else
			throw new IllegalArgumentException("スプライト番号が無効です (" + i + ")");
	}
	/**
	 * スプライトを移動する。
	 *
	 * @param i スプライト番号
	 * @param x 座標 (実解像度基準)
	 * @param y 座標 (実解像度基準)
	 *
	 * @exception IllegalArgumentException スプライトが設定されていない場合に発生
	 */
	public void setPosition(int i, int x, int y) throws IllegalArgumentException {
		if(isValidSpriteNumber(i))
			sprites[i].setPosition(x, y, Graphics.TOP | Graphics.LEFT);
		else
			throw new IllegalArgumentException("スプライト番号が無効です (" + i + ")");
	}

	/**
	 * ボタンの定義をクリアする。
	 */
	public void clearAllButton() {
		// Button sprites at or above BUTTON_BEGIN are removed. Below it, only the button role is
		// dropped and the sprite stays.
		for(int i = 0; i <= MAX_NUMBER; i++) {
			if(isValidSpriteNumber(i) && isButton(i)) {
				// ボタン番号以上のスプライトは自動でクリアする
				if(i >= BUTTON_BEGIN)
					sprites[i] = null;

				buttonNumber[i] = 0;
			}
		}
	}

	/**
	 * ボタンかどうか調べる。
	 *
	 * @param i スプライト番号
	 *
	 * @exception IllegalArgumentException スプライト番号が不正な値の場合
	 */
	public boolean isButton(int i) {
		// Throws on an empty slot instead of returning false.
		if(!isValidSpriteNumber(i))
			throw new IllegalArgumentException("スプライト番号が無効です");

		return buttonNumber[i] > 0;
	}
	/**
	 * ボタンを指定する。
	 *
	 * @param i スプライト番号
	 * @param n ボタン番号
	 *
	 * @exception IllegalArgumentException スプライト番号が不正な値の場合
	 */
	public void setButton(int i, int n) throws IllegalArgumentException {
		if(!isValidSpriteNumber(i))
			throw new IllegalArgumentException("スプライト番号が無効です");

		// A value of n that is not positive makes the sprite an ordinary, non-button sprite.
		buttonNumber[i] = n;
	}
	/**
	 * ボタンをクリックする。
	 *
	 * @param x ボタンクリックの座標
	 * @param y ボタンクリックの座標
	 *
	 * @return x, yがクリックされたボタン番号 (ない場合は0)
	 */
	public int getButton(int x, int y) {
		// 番号の小さい方から見ていき、最初に該当したボタンを返す
		for(int i = 0; i <= MAX_NUMBER; i++) {
			// The lowest sprite number under the point wins on overlap. The button number is
			// returned, not the sprite number.
			if (sprites[i] != null && sprites[i].isCovered(x, y) && buttonNumber[i] > 0)
				return buttonNumber[i];
		}

		return 0;
	}

	/**
	 * 描画を行う。
	 *
	 * @param g 描画対象
	 */
	public void paint(Graphics g) {
		int mx = ms.getX();
		int my = ms.getY();

		// Drawn in ascending order, so higher numbers cover lower ones.
		for(int i = 0; i <= MAX_NUMBER; i++) {
			MScripterSprite sprite = sprites[i];

			if(sprite != null) {
				// ボタン動作
				if(buttonNumber[i] > 0) {
					// カーソルが重なっている場合はフレーム1、それ以外は0
					if (sprite.isCovered(mx, my)) {
						// A hovered button shows frame 1 when it exists. A single-frame button is
						// drawn only while hovered.
						if(sprite.getFrameCount() >= 2)
							sprite.setCurrentFrame(1);
						else
							sprite.setCurrentFrame(0);

						sprite.paint(g);
					}
					else if(sprite.getFrameCount() >= 2) {
						// A button that is not hovered is drawn in frame 0, and only if it has at
						// least two frames.
						sprite.setCurrentFrame(0);
						sprite.paint(g);
					}
				}
				else {
					// 通常スプライト
					sprite.paint(g);
				}
			}
		}
	}
}
