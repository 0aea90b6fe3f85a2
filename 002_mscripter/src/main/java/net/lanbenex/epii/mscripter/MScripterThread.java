/*
 * Runs a fixed-rate loop on its own thread: each pass calls the canvas's proc() and then paint(),
 * then sleeps so that a pass lasts about 1000 / MScripterConfig.FPS ms. Along the way it measures
 * the frame rate it actually reaches. When GC_FREQ is non-negative, it also forces a garbage
 * collection at intervals and records free-heap figures, which the getters hand out. stopThread()
 * sets the volatile flag, and the loop ends after its current pass.
 */
package net.lanbenex.epii.mscripter;

/**
 * 一定間隔毎に ThreadCanvas.proc() と ThreadCanvas.paint() を呼ぶスレッド。
 */
class MScripterThread extends Thread {
	/** 処理・描画対象のキャンバス */
	private ThreadCanvas can;

	/** 実測FPS */
	private double actualFPS = 0;
	
	/** 空きメモリ容量 */
	private long currentFreeMemory = 0;
	
	/** 空きメモリ容量最低値 */
	private long minFreeMemory = Long.MAX_VALUE;

	/** 空きメモリ容量最大値 */
	private long maxFreeMemory = 0;
	
	/** ループ制御変数 */
	private volatile boolean stop;

	/**
	 * コンストラクタ
	 * @param can proc() と paint() を呼ぶキャンバス
	 */
	public MScripterThread(ThreadCanvas can) {
		this.can = can;
	}

	/**
	 * スレッドの実行メソッド
	 */
	public void run() {
		int frames = 0;
		long now, load, sleep;
		long t = System.currentTimeMillis();
		long realt = t;
		long lastgc = t;
		// Integer division: with FPS 30 the target period is 33 ms, not 33.3.
		long interval = 1000 / MScripterConfig.FPS;
		long sleepOver = 0;
		stop = false;
		while(!stop) {
			frames ++;
			now = System.currentTimeMillis();
			if(frames >= MScripterConfig.FPS) {
				// Averaged over FPS frames, e.g. FPS 30 reached after 1200 ms gives 25.0.
				actualFPS = 1000.0D * frames / (now - realt);
				realt = now;
				frames = 0;
				
			}
			
			if(MScripterConfig.GC_FREQ >= 0 && now - lastgc >= MScripterConfig.GC_FREQ) {
				// Free memory is sampled before the collection for the low-water mark, and after
				// it for the current and high-water figures.
				minFreeMemory = Math.min(minFreeMemory, Runtime.getRuntime().freeMemory());
				System.gc();
				currentFreeMemory = Runtime.getRuntime().freeMemory();
				maxFreeMemory = Math.max(maxFreeMemory, currentFreeMemory);
				lastgc = now;
			}
			
			try {
				can.proc();
				can.paint();
			} catch (Exception e) {
				e.printStackTrace();
				can.errorExit("予期しない例外が発生しました :\n" + e.toString());
			}
			
			try {
				now = System.currentTimeMillis();
				load = now - t;
				// 前回の寝過ごし分も差し引いて待ち時間を決める
				sleep = interval - load - sleepOver;
				if (sleep > 0) {
					Thread.sleep(sleep);
					// Keeps how far the sleep overshot so the next pass waits that much less, e.g.
					// asking for 20 ms and waking after 23 leaves 3 ms to deduct; a pass that ran
					// over the period resets it.
					sleepOver = System.currentTimeMillis() - now - sleep;
				} else {
					sleepOver = 0;
				}
				t = System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public double getActualFPS() {
		return actualFPS;
	}
	public long getCurrentFreeMemory() {
		return currentFreeMemory;
	}
	public long getMinFreeMemory() {
		return minFreeMemory;
	}
	public long getMaxFreeMemory() {
		return maxFreeMemory;
	}
	
	public void stopThread() { stop = true; }
}
