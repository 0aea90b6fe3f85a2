/*
 * A frame counter that converts to milliseconds through MScripterConfig.FPS and keeps fractional
 * frames so millisecond adjustments are exact. Nothing advances it on its own: the owner must call
 * count() once per frame.
 */
package net.lanbenex.epii.mscripter;

/**
 * １秒間にMScripterConfig.FPS回カウントされるタイマ。
 */
public class MScripterTimer {

	/**
	 * コンストラクタ
	 */
	public MScripterTimer() {
		reset();
	}

	/** 経過時間を０にリセットする */
	public void reset() { frames = 0D; }

	/** 0 からの経過時間を ms 単位で取得する */
	public int elapsedMillis() { return (int)(1000 * frames / MScripterConfig.FPS); }
	
	/** 0 からの経過時間をフレーム単位で取得する */
	public int elapsedFrames() { return (int)frames; }

	/** 指定された経過時間を過ぎているかを返す */
	public boolean isElapsedMillis(int millis) { return millis <= elapsedMillis(); }
	
	/** 指定された経過フレーム数を過ぎているかを返す */
	public boolean isElapsedFrames(int count) { return count <= frames; }
	
	/** 経過時間を戻す */
	public void backMillis(int millis) { frames -= MScripterConfig.FPS * millis / 1000D; }
	
	/** 経過時間を進める */
	public void forwardMillis(int millis) { frames += MScripterConfig.FPS * millis / 1000D; }
	
	/** カウントを進める */
	public void count() { frames ++; }
	

	/** 経過したフレーム数 */
	private double frames;
}
