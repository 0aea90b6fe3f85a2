/*
 * Runs a scenario engine on top of a canvas: it owns the parser, the numeric and string variable
 * tables, and eight drawing layers, each built with a reference back to this object. Each frame
 * the host calls proc, which advances the parser only when the lookback, effect, button and text
 * window layers have nothing left to handle, and paint, which composes the layers onto an
 * offscreen image. Variables at indices 200 to 999 are written to record stores on every change,
 * and save and load persist the variables, five layers and the parser in a fixed order.
 */
package net.lanbenex.epii.mscripter.core;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

import net.lanbenex.epii.mscripter.MScripterConfig;
import net.lanbenex.epii.mscripter.MScripterUtil;
import net.lanbenex.epii.mscripter.core.layer.BackgroundLayer;
import net.lanbenex.epii.mscripter.core.layer.ButtonLayer;
import net.lanbenex.epii.mscripter.core.layer.EffectLayer;
import net.lanbenex.epii.mscripter.core.layer.LookBackLayer;
import net.lanbenex.epii.mscripter.core.layer.MouseCursorLayer;
import net.lanbenex.epii.mscripter.core.layer.SpriteLayer;
import net.lanbenex.epii.mscripter.core.layer.TachieLayer;
import net.lanbenex.epii.mscripter.core.layer.TextWindowLayer;
import net.lanbenex.epii.mscripter.core.layer.TextWindowOverFlowException;
import net.lanbenex.epii.mscripter.message.DebugMessage;

public class MScripter {

    //Canvas
    private MScripterCanvas can;
    
    //幅と高さ
    private int width, height;
    /**
     * Scenario resolution, taken from the first scenario line; kept apart from width and height,
     * which size the offscreen image.
     */
    private int originalWidth = 640, originalHeight = 480;

    //Parser
    private Parser parser;

    //変数
    private Variable numVar, strVar;
    /**
     * Per-index clamp bounds for number variables, one slot for each index 0 to 999; initialize
     * resets them to the full int range, so nothing is clamped until setIntLimit narrows them.
     */
    private int[] numVarMin = new int[1000];
    private int[] numVarMax = new int[1000];
    
    //作画時のデフォルトモード
    private String defaultTransMode = "l";

    //各レイヤー
    private BackgroundLayer bgl;
    private TachieLayer tcl;
    private SpriteLayer spl;
    private TextWindowLayer twl;
    private ButtonLayer btl;
    private EffectLayer efl;
    private MouseCursorLayer mcl;
    private LookBackLayer lbl;

    //現在のImage
    private Image curImage;
    private Graphics curGraphics;

    /**
     * Set by load while it rebuilds everything; proc and paint return at once while it is true.
     */
    private boolean isBusy = false;

    //コンストラクタ
    public MScripter(MScripterCanvas can, int width, int height) {
        this.can = can;
        this.width = width;
        this.height = height;
        initialize();
    }

    /**
     * Also run again by load, so every call replaces the image, variable tables, limits, layers
     * and parser with fresh objects.
     */
    private void initialize() {
        //イメージ
        curImage = Image.createImage(width, height);
        curGraphics = curImage.getGraphics();
        //変数
        numVar = new Variable(this, new Integer(0));
        strVar = new Variable(this, "");
        
        for(int i = 0; i < 1000; i++) {
            numVarMin[i] = Integer.MIN_VALUE;
            numVarMax[i] = Integer.MAX_VALUE;
        }

        //レイヤーを作成
        bgl = new BackgroundLayer(this);
        tcl = new TachieLayer(this);
        spl = new SpriteLayer(this);
        twl = new TextWindowLayer(this);
        btl = new ButtonLayer(this);
        efl = new EffectLayer(this);
        mcl = new MouseCursorLayer(this);
        lbl = new LookBackLayer(this);

        //シナリオを読み込み
        try {
            ScenarioReader reader = new ScenarioReader(MScripterConfig.SCENARIO_PATH);
            
            //解像度を設定
            String firstLine = reader.readLine(false).trim();
            // For example a first line of ";mode400" gives 400 by 300; any other text, including
            // an ordinary script line, falls back to 640 by 480.
            if(firstLine.compareTo(";mode800")==0) {
                this.originalWidth = 800;
                this.originalHeight = 600;
            } else  if(firstLine.compareTo(";mode400")==0) {
                this.originalWidth = 400;
                this.originalHeight = 300;
            } else  if(firstLine.compareTo(";mode320")==0) {
                this.originalWidth = 320;
                this.originalHeight = 240;
            } else {
                this.originalWidth = 640;
                this.originalHeight = 480;
            }
            
            //Parser
            reader.gotoFirstLine();
            parser = new Parser(this, reader);
        } catch(Exception e) {
            e.printStackTrace();
            print("\u30b7\u30ca\u30ea\u30aa\u30d5\u30a1\u30a4\u30eb\u306e\u30ed\u30fc\u30c9\u306b\u5931\u6557\u3057\u307e\u3057\u305f", DebugMessage.ERROR);
            // An ERROR print also calls errorExit. parser stays null when this happens in the
            // constructor.
            return;
        }

        //変数を読み込み
        loadVariable(false);
    }

    //毎フレームの動作
    public void sync() {
        parser.sync();
    }

    //処理
    public void proc() {
        // Parser sync runs before the busy check, so it happens on every proc call, even during
        // load.
        sync();
        if(isBusy) return;

        // While the lookback view is shown it takes all processing; the skip key, effects,
        // buttons, text and parser are paused.
        lbl.proc();
        if(lbl.isVisible()) return;
        
        // Holding the skip key acts as a left click on each proc call, at the current cursor
        // position.
        if(can.isSkipPressed()) onLeftClick();
        
        // A running effect blocks input and script progress for this frame.
        if(efl.proc()) return;

        boolean b = false;
        try {
            // Non-short-circuit |= lets both the button layer and the text window process every
            // frame; if either reports work, the parser waits. After an overflow, b keeps only the
            // button result.
            b |= btl.proc();
            b |= twl.proc();
        } catch(TextWindowOverFlowException e) {
            print("\u30c6\u30ad\u30b9\u30c8\u30a6\u30a3\u30f3\u30c9\u30a6\u304c\u30aa\u30fc\u30d0\u30fc\u30d5\u30ed\u30fc\u3092\u8d77\u3053\u3057\u307e\u3057\u305f", DebugMessage.WARNING);
            twl.clearText();
        }
        if(b) return;
        
        parser.parse();
    }

    //描画
    public void paint(Graphics graphics) {
        if(isBusy) return;

        // The lookback view replaces the whole scene, and no cursor is drawn over it.
        if(lbl.isVisible()) {
            lbl.paint(graphics);

        } else {
            
            paintWithoutMouseCursor(graphics);
            mcl.paint(graphics);
        }
    }
    
    //描画(マウスカーソルを除く)
    public void paintWithoutMouseCursor(Graphics graphics) {
        // The background, tachie and sprite layers go into the offscreen image first; the text
        // window is then drawn straight onto the target, over the copied image, and never into
        // curImage.
        paintWithoutMouseCursorTextWindow(curGraphics);
        graphics.drawImage(curImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        twl.paint(graphics);
    }
    
    //描画(テキストウィンドウ、マウスカーソルを除く)
    public void paintWithoutMouseCursorTextWindow(Graphics graphics) {
        // When the effect layer paints the frame itself, the other three layers are skipped;
        // otherwise they are drawn back to front.
        if(efl.paint(graphics)) return;
        bgl.paint(graphics);
        tcl.paint(graphics);
        spl.paint(graphics);
    }

    //数値変数を設定
    public void setNumberVariable(int index, int num) {
        // Clamps to the per-index limits before storing, e.g. with limits 0 to 10, a value of 15
        // becomes 10 and -3 becomes 0; index must be 0 to 999, or the limit arrays throw.
        if(num > numVarMax[index]) num = numVarMax[index];
        if(num < numVarMin[index]) num = numVarMin[index];
        numVar.set(index, new Integer(num));
        // Indices 200 to 999 persist at once: every such set rewrites both global record stores,
        // and a write failure is only logged.
        if(200 <= index && index <= 999) {
            try {
                saveVariable(false);
            } catch(RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    //数値変数を取得
    public int getNumberVariable(int index) {
        return ((Integer)numVar.get(index)).intValue();
    }

    //文字列変数を設定
    public void setStringVariable(int index, String str) {
        strVar.set(index, str);
        // Same persistence rule as for number variables; string variables have no limits.
        if(200 <= index && index <= 999) {
            try {
                saveVariable(false);
            } catch(RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    //数値変数の上限/下限を設定
    public void setIntLimit(int index, int min, int max) {
        // Out-of-range indices and inverted bounds are ignored without any message.
        if(index < 0 || index > 999) return;
        if(min > max) return;
        numVarMin[index] = min;
        numVarMax[index] = max;
        // Re-applies the current value so it fits the new range, e.g. a value of 50 with new
        // limits 0 to 10 is stored as 10, and saved if the index is 200 or above.
        setNumberVariable(index, getNumberVariable(index));
    }

    //文字列変数を取得
    public String getStringVariable(int index) {
        return (String)strVar.get(index);
    }
    
    //変数を保存
    public void saveVariable(boolean isSystem) throws RecordStoreException {
        // The global tables are written on every call; the local ones only on a full save, when
        // isSystem is true.
        MScripterUtil.saveRecordStore("numVarGlobal", numVar.getHashtableGlobal());
        MScripterUtil.saveRecordStore("strVarGlobal", strVar.getHashtableGlobal());
        if(isSystem) {
            MScripterUtil.saveRecordStore("numVarLocal", numVar.getHashtableLocal());
            MScripterUtil.saveRecordStore("strVarLocal", strVar.getHashtableLocal());
        }
    }
    
    //変数を読み込み
    public void loadVariable(boolean isSystem) {
        // Read first: setting a global number rewrites the global string store too.
        Hashtable strGlobal = MScripterUtil.loadRecordStore("strVarGlobal");
        loadNumberVariable(MScripterUtil.loadRecordStore("numVarGlobal"));
        loadStringVariable(strGlobal);
        // Local tables are restored only on a full load; they go through the same setters, so
        // limits apply and any index from 200 to 999 triggers a global save.
        if(isSystem) {
            loadNumberVariable(MScripterUtil.loadRecordStore("numVarLocal"));
            loadStringVariable(MScripterUtil.loadRecordStore("strVarLocal"));
        }
    }
    
    private void loadNumberVariable(Hashtable numberStore) {
        // A null store leaves all number variables unchanged.
        if(numberStore != null) {
            // A single unparsable entry ends the loop, so later indices keep their current values
            // and only a warning is printed.
            try {
                for(int i = 0; i < 1000; i++) {
                    // Keys are the decimal index as a String, and values are the number as a
                    // String.
                    Object at = numberStore.get(String.valueOf(i));
                    if(at != null) setNumberVariable(i, Integer.parseInt((String)at));
                }
            } catch(NumberFormatException e) {
                e.printStackTrace();
                print("\u6570\u5b57\u5909\u6570\u306e\u30ed\u30fc\u30c9\u306b\u5931\u6557\u3057\u307e\u3057\u305f", DebugMessage.WARNING);
            }
        }
    }
    
    private void loadStringVariable(Hashtable stringStore) {
        // A null store leaves all string variables unchanged.
        if(stringStore != null) {
            for(int i = 0; i < 1000; i++) {
                // Keyed by the index as a String, like the number store.
                Object at = stringStore.get(String.valueOf(i));
                if(at != null) setStringVariable(i, (String)at);
            }
        }
    }

    //各ゲッター
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
    
    public int getOriginalWidth() {
        return originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    /**
     * Cursor coordinates come from the mouse cursor layer.
     */
    public int getX() {
        return mcl.getX();
    }

    public int getY() {
        return mcl.getY();
    }

    public BackgroundLayer getBackgroundLayer() {
        return bgl;
    }

    public TachieLayer getTachieLayer() {
        return tcl;
    }

    public SpriteLayer getSpriteLayer() {
        return spl;
    }

    public TextWindowLayer getTextWindowLayer() {
        return twl;
    }

    public ButtonLayer getButtonLayer() {
        return btl;
    }

    public EffectLayer getEffectLayer() {
        return efl;
    }

    public MouseCursorLayer getMouseCursorLayer() {
        return mcl;
    }

    public LookBackLayer getLookBackLayer() {
        return lbl;
    }

    //現在のライン番号を取得(Parserが無ければ-1)
    public int getLineNumber() {
        if(this.parser == null) return -1;
        return this.parser.getLineNumber();
    }

    //現在作画中のImageを得る
    public Image getCurrentImage() {
        return curImage;
    }

    //作画時のデフォルトモード
    public void setDefaultTransMode(String mode) {
        this.defaultTransMode = mode;
    }

    public String getDefaultTransMode() {
        return this.defaultTransMode;
    }

    //キャプションを変更
    public void setCaption(String caption) {
        can.setCaption(caption);
    }

    //バージョンを変更
    public void setVersion(String ver, String snapshot) {
        can.setVersionStr(ver, snapshot);
    }

    public Parser getParser() {
        return this.parser;
    }

    //各速度設定 (高速, 中速, 低速)
    public void setSpeedHigh() {
        twl.setSpeedAsUserSpeed(TextWindowLayer.SPEED_HIGH);
    }
    public void setSpeedMedium() {
        twl.setSpeedAsUserSpeed(TextWindowLayer.SPEED_MEDIUM);
    }
    public void setSpeedLow() {
        twl.setSpeedAsUserSpeed(TextWindowLayer.SPEED_LOW);
    }

    //セーブ
    public void save() {
        // Variables are saved first, locals included, then five layers and the parser; a failure
        // at any step skips the remaining steps and only prints a warning.
        try {
            saveVariable(true);
            bgl.save();
            tcl.save();
            spl.save();
            twl.save();
            btl.save();
            parser.save();
        } catch(RecordStoreException e) {
            print("\u30ec\u30b3\u30fc\u30c9\u30b9\u30c8\u30a2\u3078\u306e\u66f8\u304d\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f", DebugMessage.WARNING);
        } catch(Exception e) {
            e.printStackTrace();
            print("\u30bb\u30fc\u30d6\u4e2d\u306b\u672a\u77e5\u306e\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f", DebugMessage.WARNING);
        }
    }

    //ロード
    public void load() {
        // isBusy keeps proc and paint out while initialize replaces the layers and parser.
        this.isBusy = true;
        initialize();
        // initialize has already loaded the globals; this loads them again together with the
        // locals, then each layer and the parser restore their own state in the same order as
        // save.
        loadVariable(true);
        bgl.load();
        tcl.load();
        spl.load();
        twl.load();
        btl.load();
        parser.load();
        this.isBusy = false;
    }

    //各キーチェック
    public void onLeftClick() {
        // The coordinates are read once and used for both the log line and hit testing.
        int x = mcl.getX();
        int y = mcl.getY();
        print("("+x+", "+y+") \u3067\u5de6\u30af\u30ea\u30c3\u30af\u3055\u308c\u307e\u3057\u305f");
        // A click while the lookback view is open only closes it.
        if(lbl.isVisible()) {
            lbl.setVisible(false);
            return;
        }
        try {
            // Buttons get the click first; the text window sees it only when no button consumed
            // it.
            if(btl.onLeftClick(x, y)) return;
            if(twl.onLeftClick(x, y)) return;
        } catch(TextWindowOverFlowException e) {
            print("\u30c6\u30ad\u30b9\u30c8\u30a6\u30a3\u30f3\u30c9\u30a6\u304c\u30aa\u30fc\u30d0\u30fc\u30d5\u30ed\u30fc\u3092\u8d77\u3053\u3057\u307e\u3057\u305f", DebugMessage.WARNING);
            twl.clearText();
            return;
        }
    }
    public void onRightClick() {
        print("("+mcl.getX()+", "+mcl.getY()+") \u3067\u53f3\u30af\u30ea\u30c3\u30af\u3055\u308c\u307e\u3057\u305f");
    }
    public boolean isUpPressed() {
        return can.isUpPressed();
    }
    public boolean isDownPressed() {
        return can.isDownPressed();
    }
    public boolean isLeftPressed() {
        return can.isLeftPressed();
    }
    public boolean isRightPressed() {
        return can.isRightPressed();
    }
    public boolean isLookBackUpPressed() {
        return can.isLookBackUpPressed();
    }
    public boolean isLookBackDownPressed() {
        return can.isLookBackDownPressed();
    }
    
    //メッセージ出力 (WARNING:警告, ERROR:復帰不能なエラーで終了)
    public void print(String str, int level) {
        // An ERROR-level message is printed and then ends the program through errorExit, with the
        // message appended to a fixed prefix.
        can.print(str, level);
        if(level == DebugMessage.ERROR) {
            can.errorExit("\u5fa9\u5e30\u3067\u304d\u306a\u3044\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f :\n"+str);
        }
    }
    
    public void print(String str) {
        can.print(str);
    }
    
    /**
     * Normal termination is delegated to the canvas.
     */
    public void exit(String str) {
        can.exit(str);
    }

}
