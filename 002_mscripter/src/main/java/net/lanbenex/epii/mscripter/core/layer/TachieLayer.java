/*
 * Holds up to three standing character sprites at fixed left, center and right anchor points,
 * saves and restores them in the "tcl" record store, and draws them. set replaces one position,
 * and clear removes the positions given by a bit mask. Both wrap the change in the effect layer's
 * registerBefore and registerAfter calls and then call causeEffect.
 */
package net.lanbenex.epii.mscripter.core.layer;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

import net.lanbenex.epii.mscripter.MScripterUtil;
import net.lanbenex.epii.mscripter.core.MScripter;
import net.lanbenex.epii.mscripter.core.MScripterSprite;
import net.lanbenex.epii.mscripter.message.DebugMessage;

/**
 * タチエレイヤ
 *
 */
public class TachieLayer {
	// 位置指定用
	/** 左 */
	public static final int LEFT = 0x01;
	/** 中央 */
	public static final int CENTER = 0x02;
	/** 右 */
	public static final int RIGHT = 0x04;
	/** すべての位置 */
	public static final int ALL = 0x07;

	private MScripter ms;

	// 座標
	private int leftX, leftY, centerX, centerY, rightX, rightY;
	// タチエ
	MScripterSprite left = null;
	MScripterSprite center = null;
	MScripterSprite right = null;

	/**
	 * コンストラクタ。
	 *
	 * @param ms MScripter クラスのインスタンス
	 */
	public TachieLayer(MScripter ms) {
		this.ms = ms;

		int width = ms.getWidth();
		int height = ms.getHeight();

		// Anchors sit at one, two and three quarters of the width, on the bottom edge. For a
		// 240x320 screen they are (60,320), (120,320) and (180,320).
		leftX = width / 4;
		centerX = 2 * width / 4;
		rightX = 3 * width / 4;
		leftY = rightY = centerY = height;
	}

	/**
	 * データを RMS に保存する。
	 *
	 * @exception RecordStoreException データの保存に失敗した場合に発生
	 */
	public void save() throws RecordStoreException {
		Hashtable h = new Hashtable();

		// 位置
		h.put("leftX", Integer.toString(leftX));
		h.put("leftY", Integer.toString(leftY));
		h.put("centerX", Integer.toString(centerX));
		h.put("centerY", Integer.toString(centerY));
		h.put("rightX", Integer.toString(rightX));
		h.put("rightY", Integer.toString(rightY));

		// タチエ
		h.put("left", left == null ? "" : left.getImageString());
		h.put("center", center == null ? "" : center.getImageString());
		h.put("right", right == null ? "" : right.getImageString());

		MScripterUtil.saveRecordStore("tcl", h);
	}
	/**
	 * データを RMS から読み込む。
	 */
	public void load() {
		Hashtable h = MScripterUtil.loadRecordStore("tcl");

		if(h == null) // データがない場合
			return;

		try {
			// 位置
			leftX = Integer.parseInt((String)h.get("leftX"));
			leftY = Integer.parseInt((String)h.get("leftY"));
			centerX = Integer.parseInt((String)h.get("centerX"));
			centerY = Integer.parseInt((String)h.get("centerY"));
			rightX = Integer.parseInt((String)h.get("rightX"));
			rightY = Integer.parseInt((String)h.get("rightY"));

			// タチエ
			String leftS = (String)h.get("left");
			String centerS = (String)h.get("center");
			String rightS = (String)h.get("right");

			left = center = right = null;
			if(leftS.length() > 0)
				left = place(new MScripterSprite(ms, leftS), leftX, leftY);
			if(centerS.length() > 0)
				center = place(new MScripterSprite(ms, centerS), centerX, centerY);
			if(rightS.length() > 0)
				right = place(new MScripterSprite(ms, rightS), rightX, rightY);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * タチエを位置に置いて表示する。set と load が使う。
	 */
	private MScripterSprite place(MScripterSprite s, int x, int y) {
		// Bottom-center anchoring puts the sprite's bottom-middle point on the anchor, so images
		// of any height stand on the bottom edge.
		s.setPosition(x, y, Graphics.BOTTOM | Graphics.HCENTER);
		s.setVisible(true);
		return s;
	}

	/**
	 * タチエを表示する。
	 *
	 * @param position タチエの出現位置
	 * @param name タチエ
	 * @param effect エフェクト
	 */
	public void set(int position, String name, int effect) {
		try {
			EffectLayer el = ms.getEffectLayer();

			el.registerBefore();

			// The sprite is built before the switch, so if creating it throws, the old sprite at
			// that position is kept.
			MScripterSprite s = new MScripterSprite(ms, name);
			switch(position) {
				case LEFT:
					left = place(s, leftX, leftY); break;
				case CENTER:
					center = place(s, centerX, centerY); break;
				case RIGHT:
					right = place(s, rightX, rightY); break;
				default:
					ms.print("位置指定が間違っています", DebugMessage.ERROR);
					return;
			}

			el.registerAfter();
			el.causeEffect(effect);
		} catch(Exception e) {
			ms.print("エラーが発生しました :\n" + e.getMessage(), DebugMessage.ERROR);
		}
	}
	/**
	 * タチエを消す。
	 *
	 * @param positions 消す位置の指定
	 * @param effect エフェクト
	 */
	public void clear(int positions, int effect) {
		EffectLayer el = ms.getEffectLayer();
		el.registerBefore();

		// positions is a mask. LEFT|RIGHT (0x05) clears left and right and keeps center, and ALL
		// clears all three.
		if((positions & LEFT) != 0)
			left = null;
		if((positions & CENTER) != 0)
			center = null;
		if((positions & RIGHT) != 0)
			right = null;

		el.registerAfter();
		el.causeEffect(effect);
	}
	/**
	 * 描画を行う。
	 *
	 * @param g 描画対象
	 */
	public void paint(Graphics g) {
		// タチエの描画
		if(left != null)
			left.paint(g);
		if(center != null)
			center.paint(g);
		// Right is drawn last, so where the sprites overlap it covers center, and center covers
		// left.
		if(right != null)
			right.paint(g);
	}
}
