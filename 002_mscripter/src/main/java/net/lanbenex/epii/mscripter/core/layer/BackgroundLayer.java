/*
 * Holds the screen background as either a solid colour or a full-screen sprite, paints it and
 * persists it. Each set call brackets the change with the effect layer: preSet captures the
 * current screen, the state is changed, then postSet captures the new screen and runs the
 * requested effect, so the before capture must come first. paint branches on the current type.
 * save writes type, colour and image string to the "bgl" record store, and load rebuilds the state
 * by calling set with effect 0.
 */
package net.lanbenex.epii.mscripter.core.layer;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

import net.lanbenex.epii.mscripter.MScripterUtil;
import net.lanbenex.epii.mscripter.core.MScripter;
import net.lanbenex.epii.mscripter.core.MScripterSprite;
import net.lanbenex.epii.mscripter.message.DebugMessage;

public class BackgroundLayer {

    /**
     * load compares the saved number only against TYPE_COLOR, so any other stored value is treated
     * as a sprite background.
     */
    private static final int TYPE_COLOR = 1;
    private static final int TYPE_SPRITE = 2;

    private int type = TYPE_COLOR;
    private int color = 0;
    private MScripterSprite mss;

    private MScripter ms;

    /**
     * コンストラクタ
     *
     * @param ms
     */
    public BackgroundLayer(MScripter ms) {
        this.ms = ms;
    }

    /**
     * 背景をセットする
     *
     * @param color 背景色
     */
    public void set(int color, int effect) {
        preSet();
        type = TYPE_COLOR;
        this.color = color;
        postSet(effect);
    }

    /**
     * 背景をセットする
     *
     * @param imgpath イメージファイルのパス
     */
    public void set(String imgpath, int effect) {
        preSet();
        // The sprite is built while the default transparency mode is "c"; the previous mode is
        // restored on both the failure and the success path.
        String oldmode = ms.getDefaultTransMode();
        ms.setDefaultTransMode("c");
        try {
            mss = new MScripterSprite(ms, imgpath);
            mss.setVisible(true);
            mss.setPosition(0, 0);
            type = TYPE_SPRITE;
        } catch (Exception e) {
            e.printStackTrace();
            ms.print("背景画像の作成に失敗しました :\n" + e.getMessage(), DebugMessage.ERROR);
            ms.setDefaultTransMode(oldmode);
            return;
        }

        ms.setDefaultTransMode(oldmode);

        postSet(effect);
    }

    /**
     * 背景の設定前共通動作
     * バックアップを取得する
     */
    private void preSet() {
        ms.getEffectLayer().registerBefore();
    }

    /**
     * 背景の設定後共通動作
     * 差分を作成し，エフェクトに含める
     */
    private void postSet(int effect) {
        EffectLayer el = ms.getEffectLayer();
        el.registerAfter();
        el.causeEffect(effect);
    }

    /**
     * 背景を塗りつぶす
     *
     * @param g
     */
    public void paint(Graphics g) {
        if (type == TYPE_COLOR) {
            g.setColor(color);
            g.fillRect(0, 0, ms.getWidth(), ms.getHeight());
        } else {
            //スプライトを描画する
            g.setColor(0x000000);
            g.fillRect(0, 0, ms.getWidth(), ms.getHeight());
            mss.paint(g);
        }
    }

    public void save() throws RecordStoreException {
        Hashtable ht = new Hashtable();
        ht.put("type", String.valueOf(type));
        // Colour is stored in hex, e.g. 0xFF8800 becomes "ff8800"; load parses it back with radix
        // 16.
        ht.put("color", Integer.toString(color, 16));
        if (mss != null)
            ht.put("imageString", mss.getImageString());
        MScripterUtil.saveRecordStore("bgl", ht);
    }

    public void load() {
        Hashtable ht = MScripterUtil.loadRecordStore("bgl");
        if (ht == null) {
            return;
        }
        //エラーはすべて飲み込む
        try {
            int _type = Integer.parseInt((String) ht.get("type"));

            int _color = Integer.parseInt((String) ht.get("color"), 16);
            String _imgstr = (String) ht.get("imageString");
            // The stored image string is passed back to set(String, int), with effect 0 so
            // restoring plays no transition.
            if (_type == TYPE_COLOR) {
                set(_color, 0);
            } else {
                set(_imgstr, 0);
            }
        } catch (Exception e) {
        }
    }

}
