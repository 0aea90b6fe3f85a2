/*
 * Turns rectangular regions of one source image into clickable button sprites, then waits for a
 * click and writes the hit button's number into a script variable. setButtonImage must succeed
 * before makeButton, which crops and scales each region into a sprite registered in the sprite
 * layer together with its button number. wait arms the layer, proc reports that the script should
 * pause, and onLeftClick asks the sprite layer which button was hit, stores the result and
 * disarms. save and load round-trip the source path and unscaled button geometry through the "btl"
 * record store.
 */
package net.lanbenex.epii.mscripter.core.layer;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

import net.lanbenex.epii.mscripter.MScripterUtil;
import net.lanbenex.epii.mscripter.core.MScripter;
import net.lanbenex.epii.mscripter.core.MScripterSprite;

/**
 * ボタンの処理を受け持つレイヤー
 *
 */
public class ButtonLayer {

    private boolean isWaiting = false;
    private MScripter ms;
    private String buttonSourcePath = null; //復帰用にボタンソースのパスを保存
    private Image buttonSourceImage = null; //ボタンソース
    private boolean clearBuf = false;
    private int buttonCount = 0;
    /**
     * Maps button number to its unscaled geometry for save; a repeated number replaces the earlier
     * entry while its sprite slot is still added.
     */
    private Hashtable buttons = new Hashtable();
    private int varNum;

    /**
     * コンストラクタ
     *
     * @param ms
     */
    public ButtonLayer(MScripter ms) {
        this.ms = ms;
    }

    public void save() throws RecordStoreException {
        Hashtable ht = new Hashtable();
        ht.put("isWaiting", isWaiting ? "true" : "false");
        if (buttonSourcePath != null) {
            ht.put("btnPath", buttonSourcePath);
            Enumeration en = buttons.elements();
            // Index i follows the Hashtable's enumeration order and numbers keys contiguously from
            // 0, which load relies on by reading until "btnNum"+i is absent.
            for (int i = 0; en.hasMoreElements(); i++) {
                ButtonElement be = (ButtonElement) en.nextElement();
                ht.put("btnNum" + i, Integer.toString(be.btnNum));
                ht.put("x" + i, Integer.toString(be.x));
                ht.put("y" + i, Integer.toString(be.y));
                ht.put("width" + i, Integer.toString(be.width));
                ht.put("height" + i, Integer.toString(be.height));
                // ox and oy are stored under the keys "xx" and "yy".
                ht.put("xx" + i, Integer.toString(be.ox));
                ht.put("yy" + i, Integer.toString(be.oy));
            }
        }
        MScripterUtil.saveRecordStore("btl", ht);
    }

    public void load() {
        Hashtable ht = MScripterUtil.loadRecordStore("btl");
        if (ht == null) {
            return;
        }
        // Without a saved source path nothing is restored, including the waiting flag.
        if (!ht.containsKey("btnPath")) {
            return;
        }
        //エラーは出力して飲み込む
        try {
            isWaiting = ((String) ht.get("isWaiting")).equals("true");
            // Buttons are rebuilt from the stored unscaled values, so makeButton applies the
            // current screen ratio exactly once.
            setButtonImage((String) ht.get("btnPath"));
            for (int i = 0; ht.containsKey("btnNum" + i); i++) {
                makeButton(
                        Integer.parseInt((String) ht.get("btnNum" + i)),
                        Integer.parseInt((String) ht.get("x" + i)),
                        Integer.parseInt((String) ht.get("y" + i)),
                        Integer.parseInt((String) ht.get("width" + i)),
                        Integer.parseInt((String) ht.get("height" + i)),
                        Integer.parseInt((String) ht.get("xx" + i)),
                        Integer.parseInt((String) ht.get("yy" + i))
                        );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ウェイト合図
     *
     * @return
     */
    public boolean proc() {
        return isWaiting;
    }

    /**
     * ボタンのソース画像を指定する
     *
     * @param path パス
     * @throws java.lang.Exception
     */
    public void setButtonImage(String path) throws Exception {
        // An empty path or "clear" drops both path and image, after which makeButton throws until
        // a new image is set.
        if ((path.length() < 1) || (path.compareTo("clear") == 0)) {
            this.buttonSourcePath = null;
            this.buttonSourceImage = null;
            return;
        }

        this.buttonSourcePath = path;

        Image i = MScripterUtil.createImage(path);
        if (i == null) {
            throw new Exception("ボタンイメージの生成に失敗しました (" + path + ")");
        }

        buttonSourceImage = i;
    }

    /**
     * 図形ボタンを生成する
     * @param x 左上のｘ座標
     * @param y 左上のｙ座標
     * @param width 横幅
     * @param height 高さ
     * @param ox ｘオフセット値
     * @param oy ｙオフセット値
     */
    public void makeButton(int buttonNumber,
            int x, int y, int width, int height, int ox, int oy)
            throws IllegalStateException, Exception {
        if (buttonSourceImage == null) {
            throw new IllegalStateException("ボタンイメージがセットされていません");
        }

        // Arguments are in original-width coordinates and are scaled with truncation; e.g. screen
        // 240 over original 480 gives 0.5, so x 101 becomes 50 and width 33 becomes 16. A size
        // that truncates to 0 makes Image.createImage throw.
        double ratio = (double) ms.getWidth() / ms.getOriginalWidth();

        int x_ = (int) (x * ratio);
        int y_ = (int) (y * ratio);
        int width_ = (int) (width * ratio);
        int height_ = (int) (height * ratio);
        int ox_ = (int) (ox * ratio);
        int oy_ = (int) (oy * ratio);

        Image img = Image.createImage(width_, height_);
        // Drawing the source shifted by the negative offset copies the region starting at (ox_,
        // oy_) into the new image, clipped to its size.
        img.getGraphics().drawImage(buttonSourceImage, -ox_, -oy_, Graphics.TOP | Graphics.LEFT);

        MScripterSprite mss = new MScripterSprite(ms, new Image[]{img}, new int[]{0}, MScripterSprite.LOOP_NONE);
        mss.setPosition(x_, y_);
        mss.setVisible(true);
        SpriteLayer sl = ms.getSpriteLayer();
        // Sprite slots start at BUTTON_BEGIN and advance by one per button. buttonCount only resets
        // on a clearing click, so slots are not reused before then.
        sl.set(SpriteLayer.BUTTON_BEGIN + buttonCount, mss);
        sl.setButton(SpriteLayer.BUTTON_BEGIN + buttonCount, buttonNumber);

        buttonCount++;
        //復帰時に再度拡大されないよう元の座標を保存する
        buttons.put(new Integer(buttonNumber), new ButtonElement(buttonNumber, x, y, width, height, ox, oy));
    }

    /**
     * クリックの待機状態にする
     *
     * @param varnum 結果を格納する変数の番号
     * @param clearBuf クリック後ボタンをクリアする
     */
    public void wait(int varnum, boolean clearBuf) {
        // clearBuf decides whether the following click in onLeftClick also removes every button.
        varNum = varnum;
        isWaiting = true;
        this.clearBuf = clearBuf;
    }

    /**
     * クリック時の処理
     *
     * @param x
     * @param y
     */
    public boolean onLeftClick(int x, int y) {
        // Returning false tells the caller the click was not consumed here.
        if (!isWaiting) {
            return false;
        }
        //変数に値をセットする
        SpriteLayer sl = ms.getSpriteLayer();
        // Whatever number the sprite layer returns for the point is stored, with no check in this
        // method.
        int res = sl.getButton(x, y);
        ms.setNumberVariable(varNum, res);
        //クリアする
        if (clearBuf) {
            // Clearing also resets the slot counter, so the next buttons start again at slot
            // BUTTON_BEGIN.
            this.buttonSourceImage = null;
            // buttonSourcePath is kept while the image is dropped, so new buttons need another
            // setButtonImage call first.
            sl.clearAllButton();
            buttons.clear();
            buttonCount = 0;
        }
        isWaiting = false;
        return true;
    }

    /**
     * Plain record of one button's makeButton arguments, read back by save.
     */
    class ButtonElement {

        int btnNum;
        int x;
        int y;
        int width;
        int height;
        int ox;
        int oy;

        ButtonElement(int btnNum, int x, int y, int width, int height, int ox, int oy) {
            this.btnNum = btnNum;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.ox = ox;
            this.oy = oy;
        }
    }
}
