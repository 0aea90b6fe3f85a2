/*
 * Declares what the engine needs from its host: message output with and without a severity level,
 * normal and error exit, caption and version text, and polled key state. MScripter reads the
 * directional, lookback and skip keys through it each frame, and calls errorExit itself after any
 * ERROR-level print.
 */
package net.lanbenex.epii.mscripter.core;

public interface MScripterCanvas {

    //メッセージを出力
    public void print(String str);
    //エラーを出力
    public void print(String str, int errorLevel);
    //エラー終了
    public void errorExit(String error);
    //通常終了
    public void exit(String message);

    //キャプションを設定
    public void setCaption(String caption);

    //バージョンを設定
    public void setVersionStr(String version, String snapshotDate);

    //上キーが押されたか?
    public boolean isUpPressed();
    //下キーが押されたか?
    public boolean isDownPressed();
    //左キーが押されたか?
    public boolean isLeftPressed();
    //右キーが押されたか?
    public boolean isRightPressed();
    //左クリックが押されたか?
    public boolean isClickLeftPressed();
    //右クリックが押されたか?
    public boolean isClickRightPressed();
    //回想モードオンキーが押されたか?
    public boolean isLookBackUpPressed();
    //回想モードオフキーが押されたか?
    public boolean isLookBackDownPressed();
    
    //スキップキーが押されたか?
    public boolean isSkipPressed();

}
