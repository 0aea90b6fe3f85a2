/*
 * Moves and draws an on-screen cursor steered by the direction keys that MScripter reports, with
 * acceleration, a speed cap and clamping to the screen. Each paint call first advances two timers.
 * It then updates velocity and position from the pressed keys and centers the sprite on that
 * position. One timer steps the animation frame, and the other hides the cursor once it has gone
 * unmoved for long enough.
 */
package net.lanbenex.epii.mscripter.core.layer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import net.lanbenex.epii.mscripter.MScripterConfig;
import net.lanbenex.epii.mscripter.MScripterTimer;
import net.lanbenex.epii.mscripter.core.MScripter;
import net.lanbenex.epii.mscripter.message.DebugMessage;

/**
 * マウスカーソルレイヤ
 *
 */
public class MouseCursorLayer {
	/** マウスカーソル画像へのパス */
	public static String RESOURCE_PATH = MScripterConfig.MOUSE_CURSOR_PATH;
	/** 移動速度の上限 */
	public static double SPEED_MAX = 150.0 / MScripterConfig.FPS;
	/** 移動加速度 */
	public static double ACCELERATION = 10.0 / MScripterConfig.FPS;

	private MScripter ms;
	private Sprite cursor;
	private MScripterTimer hideTimer = new MScripterTimer();
	private MScripterTimer changeTimer = new MScripterTimer();
	private int cursorSize;

	// カーソル位置 [pixel]
	private double x = 0;
	private double y = 0;
	// カーソル移動速度
	private double vx = 0;
	private double vy = 0;

	/**
	 * コンストラクタ。
	 * @param ms MScripter クラスのインスタンス
	 */
	public MouseCursorLayer(MScripter ms) {
		this.ms = ms;
		hideTimer.reset();
		changeTimer.reset();

		try {
			Image image = Image.createImage(RESOURCE_PATH);
			cursorSize = image.getHeight();
			// The image is cut into square frames whose side is the image height, so a strip of n
			// frames is n times as wide as it is tall.
			cursor = new Sprite(image, cursorSize, cursorSize);
		} catch (Exception e) {
			e.printStackTrace();

			ms.print("マウスカーソルの読み込みに失敗しました", DebugMessage.ERROR);
		}
	}

	/**
	 * 描画を行う。
	 * @param g 描画対象
	 */
	public void paint(Graphics g) {
		int vectorx = 0;
		int vectory = 0;

		// タイマを更新
		hideTimer.count();
		changeTimer.count();

		// キーの入力方向を確認
		if(ms.isLeftPressed())
			vectorx--;
		if(ms.isRightPressed())
			vectorx++;
		if(ms.isUpPressed())
			vectory--;
		if(ms.isDownPressed())
			vectory++;

		// キーが押されているか確認
		boolean moved = ! (vectorx == 0 && vectory == 0);

		// Releasing every key stops the cursor at once, and the position keeps its last value.
		if(moved == false) { // キーが押されてなければ即時速度ゼロ
			vx = 0;
			vy = 0;
		}
		else { // キーが押されていれば加減速
			// Speed grows by ACCELERATION per call, so from rest it reaches SPEED_MAX after 150/10
			// = 15 calls. Holding the opposite key first slows the cursor before it reverses.
			vx += ACCELERATION * vectorx;
			vy += ACCELERATION * vectory;
			if(vx > SPEED_MAX)
				vx = SPEED_MAX;
			if(-vx > SPEED_MAX)
				vx = -SPEED_MAX;
			if(vy > SPEED_MAX)
				vy = SPEED_MAX;
			if(-vy > SPEED_MAX)
				vy = -SPEED_MAX;

			// 移動
			x += vx;
			y += vy;
			// 範囲外に行かないよう調整
			if(x < 0) {
				vx = 0;
				x = 0;
			}
			if(x > ms.getWidth()) {
				vx = 0;
				x = ms.getWidth() - 1;
			}
			if(y < 0) {
				vy = 0;
				y = 0;
			}
			if(y > ms.getHeight()) {
				vy = 0;
				y = ms.getHeight() - 1;
			}
		}

		// スプライトの座標を更新
		cursor.setPosition((int)(x - (cursorSize / 2)), (int)(y - (cursorSize / 2)));

		// アニメーションの変更
		if(changeTimer.isElapsedMillis(MScripterConfig.MOUSE_CURSOR_CHANGE_TIME)) {
			// Frames cycle in order, and the timer restarts only after a step, so each frame stays
			// up for at least MOUSE_CURSOR_CHANGE_TIME.
			cursor.nextFrame();
			changeTimer.reset();
		}

		// カーソルを動かしていればタイマをリセット
		if(moved)
			hideTimer.reset();

		// 描画
		if(MScripterConfig.MOUSE_CURSOR_AUTO_HIDE == 0 ||
				hideTimer.isElapsedMillis(MScripterConfig.MOUSE_CURSOR_AUTO_HIDE) == false)
			cursor.paint(g);
	}

	/**
	 * カーソルのX
	 * @return カーソルのX
	 */
	public int getX() {
		// Rounds half up, so 3.5 gives 4 and 3.49 gives 3.
		return (int)Math.floor(x + 0.5);
	}
	/**
	 * カーソルのY
	 * @return カーソルのY
	 */
	public int getY() {
		return (int)Math.floor(y + 0.5);
	}
	/**
	 * カーソルの実際のX
	 * @return カーソルの実際のX
	 */
	public double getRealX() {
		return x;
	}
	/**
	 * カーソルの実際のY
	 * @return カーソルの実際のY
	 */
	public double getRealY() {
		return y;
	}
}
