/*
 * Plays a timed transition between two full-screen snapshots, the screen before a change and the
 * screen after it. Effect settings sit in numbered slots: slots 0 and 1 are preset, slots 2 to 300
 * are filled by setEffect, and setDirectEffect always reuses one fixed slot. A caller captures the
 * snapshots with registerBefore and registerAfter, then calls causeEffect. After that, proc counts
 * frames and paint draws progress as a fraction of the effect's duration. When frames pass that
 * duration, paint draws the final state and the snapshots are released. The cross fade keeps its
 * pixel arrays in outer-class fields, allocated in preProcess and cleared in postProcess.
 */
package net.lanbenex.epii.mscripter.core.layer;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import net.lanbenex.epii.mscripter.MScripterConfig;
import net.lanbenex.epii.mscripter.core.MScripter;
import net.lanbenex.epii.mscripter.message.DebugMessage;

public class EffectLayer{
	public static final int EFFECT_NONE=0;
	public static final int EFFECT_IMMEDIATELY=1;
	public static final int EFFECT_LEFT_SHUTTER=2;
	public static final int EFFECT_RIGHT_SHUTTER=3;
	public static final int EFFECT_UP_SHUTTER=4;
	public static final int EFFECT_DOWN_SHUTTER=5;
	public static final int EFFECT_LEFT_CURTAIN=6;
	public static final int EFFECT_RIGHT_CURTAIN=7;
	public static final int EFFECT_UP_CURTAIN=8;
	public static final int EFFECT_DOWN_CURTAIN=9;
	public static final int EFFECT_CROSS_FADE=10;
	public static final int EFFECT_LEFT_SCROLL=11;
	public static final int EFFECT_RIGHT_SCROLL=12;
	public static final int EFFECT_UP_SCROLL=13;
	public static final int EFFECT_DOWN_SCROLL=14;
	public static final int EFFECT_MASK_FADE=15;
	public static final int EFFECT_MOSAIC_OUT=16;
	public static final int EFFECT_MOSAIC_IN=17;
	public static final int EFFECT_MASK_CROSS_FADE=18;
	/**
	 * Strip counts for the shutter and curtain effects; they are not final, so they can change at
	 * runtime. With width 240 and 24 splits, each strip is 10 pixels wide.
	 */
	public static int HORIZONTAL_SPLIT=24;
	public static int VERTICAL_SPLIT=18;
	public static final int MAX_NUMBER_USER=255;
	public static final int MAX_NUMBER=300;
	/**
	 * Resolves to slot 260, so each setDirectEffect call overwrites the previous direct effect.
	 */
	private static final int DIRECT_EFFECT_NUMBER=MAX_NUMBER-40;
	
	public static final int NUM_WINDOW_EFFECT=300;

	/**
	 * Indexed directly by effect number 0..300, hence MAX_NUMBER+1 entries; a null entry means the
	 * slot is unset.
	 */
	private EffectElement []effects=new EffectElement[MAX_NUMBER+1];
	private Image beforeImage;
	private Graphics beforeGraphics;
	private Image afterImage;
	private Graphics afterGraphics;
	private int effectBlank=0;
	/**
	 * True from causeEffect until finishEffect; causeEffect refuses to start a second effect while
	 * it is set.
	 */
	private boolean isAlive=false;
	private int frames;
	private int effectNum;
	private MScripter ms;
	private boolean eraseTextWindow=true;
	/**
	 * Slots 0 and 1 are filled here because checkEffectNum stops callers from writing them.
	 */
	public EffectLayer(MScripter ms){
		this.ms=ms;
		effects[0]=new EffectElement(EFFECT_NONE,0);
		effects[1]=new EffectElement(EFFECT_IMMEDIATELY,0);
	}
	/**
	 * No range check, so a number outside 0..300 throws ArrayIndexOutOfBoundsException.
	 */
	public boolean isSetEffect(int effectNum){
		return 	effects[effectNum]!=null;
	}
	private void checkEffectNum(int num)throws IllegalArgumentException{
		if(!(2<=num && num<=MAX_NUMBER)){
			throw new IllegalArgumentException("エフェクト番号は、2以上"+MAX_NUMBER+"以下でなければなりません");
		}
	}
	/**
	 * Returns the slot so the caller can pass it straight to causeEffect.
	 */
	public int setDirectEffect(int id,int time){
		setEffect(DIRECT_EFFECT_NUMBER ,id, time);
		return DIRECT_EFFECT_NUMBER;
	}
	
	public int setDirectEffect(int id,int time,String fileName){//fileName ... for mask
		setEffect(DIRECT_EFFECT_NUMBER ,id, time,fileName);
		return DIRECT_EFFECT_NUMBER;
	}
	/**
	 * Failures are reported through ms.print and swallowed, leaving the slot's previous contents.
	 * The one-argument element accepts only ids 0 and 1.
	 */
	public void setEffect(int effectNum,int id){
		try{
			checkEffectNum(effectNum);
			effects[effectNum]=new EffectElement(id);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
			ms.print("引数が間違っています :\n"+e.getMessage(),DebugMessage.ERROR);
		}
	}
	public void setEffect(int effectNum,int id,int time){
		try{
			checkEffectNum(effectNum);
			effects[effectNum]=new EffectElement(id, time);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
			ms.print("引数が間違っています :\n"+e.getMessage(),DebugMessage.ERROR);
		}
	}
	/**
	 * The file is loaded only for the two mask ids; for other ids fileName is ignored.
	 */
	public void setEffect(int effectNum,int id,int time,String fileName){
		try{
			checkEffectNum(effectNum);
			effects[effectNum]=new EffectElement(id, time,fileName);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
			ms.print("引数が間違っています :\n"+e.getMessage(),DebugMessage.ERROR);
		}catch(IOException e){
			e.printStackTrace();
			ms.print("マスク画像の取得に失敗しました",DebugMessage.ERROR);
		}
	}
	
	/**
	 * Copies the current image into a fresh screen-sized image. It must run before causeEffect,
	 * because a cross fade reads beforeImage in preProcess.
	 */
	public void registerBefore(){
		if(eraseTextWindow)ms.getTextWindowLayer().setVisible(false);
		beforeImage=Image.createImage(ms.getWidth(),ms.getHeight());
		beforeGraphics=beforeImage.getGraphics();
		beforeGraphics.drawImage(ms.getCurrentImage(),0,0,Graphics.TOP|Graphics.LEFT);
	}
	/**
	 * The text window is hidden before the paint call, then the scripter's whole display, minus
	 * the mouse cursor, is rendered into the after snapshot.
	 */
	public void registerAfter(){
		if(eraseTextWindow)ms.getTextWindowLayer().setVisible(false);
		afterImage=Image.createImage(ms.getWidth(),ms.getHeight());
		afterGraphics=afterImage.getGraphics();
		ms.paintWithoutMouseCursor(afterGraphics);
	}
	/**
	 * Checks run in order: busy, then range, then unset slot. Frames are reset before preProcess
	 * so progress starts at zero.
	 */
	public void causeEffect(int effectNum)throws IllegalArgumentException,IllegalStateException{
		if(isAlive)throw new IllegalStateException("現在エフェクト実行中のため、新規エフェクトのレジストに失敗しました");
		else if(!(0<=effectNum && effectNum<=MAX_NUMBER)){
			throw new IllegalArgumentException("エフェクト番号が範囲外です");
		}else if(effects[effectNum]==null){
			throw new IllegalStateException("指定されたエフェクト番号は初期化されていません");
		}
		this.effectNum=effectNum;
		frames=0;
		isAlive=true;
		effects[effectNum].preProcess();
	}
	private void finishEffect(){
		beforeImage=null;
		beforeGraphics=null;
		afterImage=null;
		afterGraphics=null;
		isAlive=false;
		// Runs after isAlive is cleared, but effectNum still names the finished effect.
		effects[effectNum].postProcess();
	}
	public void setEffectBlank(int effectBlank){
		// A negative value is rejected with a message and the old value is kept.
		if(effectBlank<0){
			ms.print("effectblank に負の値をセットしようとしました",DebugMessage.ERROR);
			return ;
		}
		this.effectBlank=effectBlank;
	}
	public int getEffectBlank(){
		return effectBlank;
	}
	/**
	 * Returns true while an effect animates. Ids 0 and 1 finish on their first call and return
	 * false, so they never animate.
	 */
	public boolean proc(){
		if(isAlive==false)return false;
		if(effects[effectNum].id==EFFECT_NONE || effects[effectNum].id==EFFECT_IMMEDIATELY){
			finishEffect();
			return false;
		}
		frames++;
		return true;
	}
	public void setEraseTextWindow(boolean eraseTextWindow){
		this.eraseTextWindow=eraseTextWindow;
	}
	public boolean getEraseTextWindow(){
		return this.eraseTextWindow;
	}
	
	public boolean paint(Graphics g){
		if(!isAlive)return false;
		// Progress is frames over the duration in frames. For example, at 30 FPS and 500 ms the
		// duration is 15 frames, so frame 6 gives 0.4.
		double how=frames/(MScripterConfig.FPS*effects[effectNum].time/1000.0);
		// Once frames pass the duration, the full after state is drawn with progress 1 and the
		// effect ends in the same call.
		if(frames>MScripterConfig.FPS*effects[effectNum].time/1000){
			effects[effectNum].paint(g, 1);
			finishEffect();
		}else{
			effects[effectNum].paint(g,how);
		}
		return true;
	}
	/**
	 * An effect's settings: id, duration in milliseconds and an optional mask. It is an inner
	 * class so paint can read the outer snapshots and ms.
	 */
	class EffectElement{
		int id,time;
		Image mask;
		/**
		 * Only ids 0 and 1 may omit a time; they get a placeholder time of 1.
		 */
		EffectElement(int id)throws IllegalArgumentException{
			this(id,1);
			if(id==EFFECT_NONE||id==EFFECT_IMMEDIATELY)return;
			throw new IllegalArgumentException("エフェクトにかける時間が指定されていません");
		}
		EffectElement(int id,int time)throws IllegalArgumentException{
			this(id,time,(Image)null);
			if(id==EFFECT_MASK_FADE||id==EFFECT_MASK_CROSS_FADE)throw new IllegalArgumentException("マスク画像が指定されていません");
		}
		/**
		 * Only this constructor checks the id range 0..18 and time of at least 1. The mask is
		 * loaded first because the this() call must come before any check.
		 */
		EffectElement(int id,int time,String fileName)throws IOException,IllegalArgumentException{
			this(id,time,(id==EFFECT_MASK_FADE||id==EFFECT_MASK_CROSS_FADE)?Image.createImage(fileName):null);
			if(!(0<=id && id<=EFFECT_MASK_CROSS_FADE))throw new IllegalArgumentException("効果番号が範囲外です");
			if(time<1)throw new IllegalArgumentException("エフェクトにかける時間は1以上でなければなりません");
		}
		private EffectElement(int id,int time,Image mask){
				this.id=id;
				this.time=time;
				this.mask=mask;
		}
		/**
		 * how runs from 0 to 1; each case splits the screen between the before and after snapshots
		 * according to it.
		 */
		public void paint(Graphics g,double how){
			int width=ms.getWidth();
			int height=ms.getHeight();
			switch(id){
				case EFFECT_NONE:
					g.drawImage(beforeImage,0,0,Graphics.TOP|Graphics.LEFT);
					break;
				case EFFECT_IMMEDIATELY:
					g.drawImage(afterImage,0,0,Graphics.TOP|Graphics.LEFT);
					break;
				// Each strip shows after from its left edge for offW pixels and before for the
				// rest. With w 10 and how 0.3, offW is 3.
				case EFFECT_LEFT_SHUTTER:{
					int w=width/HORIZONTAL_SPLIT;
					int offX;
					int i;
					int offW=(int)(w*how);
					for( i=0;i<HORIZONTAL_SPLIT;i++){
								offX=i*width/HORIZONTAL_SPLIT;
								g.drawRegion(beforeImage,offX+offW,0,w-offW,height,Sprite.TRANS_NONE,offX+offW,0,Graphics.TOP|Graphics.LEFT );
								g.drawRegion(afterImage,offX,0,offW,height,Sprite.TRANS_NONE,offX,0,Graphics.TOP|Graphics.LEFT );
					}
					break;
				}
				// The mirror of the left shutter: after grows from each strip's right edge, at
				// offX+w-offW.
				case EFFECT_RIGHT_SHUTTER:{
					int w=width/HORIZONTAL_SPLIT;
					int offX;
					int i;
					int offW=(int)(w*how);
					for( i=0;i<HORIZONTAL_SPLIT;i++){
								offX=i*width/HORIZONTAL_SPLIT;
								g.drawRegion(beforeImage,offX,0,w-offW,height,Sprite.TRANS_NONE,offX,0,Graphics.TOP|Graphics.LEFT );
								g.drawRegion(afterImage,offX+w-offW,0,offW,height,Sprite.TRANS_NONE,offX+w-offW,0,Graphics.TOP|Graphics.LEFT );
					}
					break;
				}
				// Horizontal bands of height h; after grows up from each band's bottom edge. With
				// height 180 and 18 splits, h is 10.
				case EFFECT_UP_SHUTTER:{
					int h=height/VERTICAL_SPLIT;
					int offY;
					int i;
					int offH=(int)(h*how);
					for( i=0;i<VERTICAL_SPLIT;i++){
								offY=i*h;
								g.drawRegion(beforeImage,0,offY,width,h-offH,Sprite.TRANS_NONE,0,offY,Graphics.TOP|Graphics.LEFT );
								g.drawRegion(afterImage,0,offY+h-offH,width,offH,Sprite.TRANS_NONE,0,offY+h-offH,Graphics.TOP|Graphics.LEFT );
					}
					break;
				}
				// After grows down from each band's top edge.
				case EFFECT_DOWN_SHUTTER:{
					int h=height/VERTICAL_SPLIT;
					int offY;
					int i;
					int offH=(int)(h*how);
					for( i=0;i<VERTICAL_SPLIT;i++){
								offY=i*h;
								g.drawRegion(beforeImage,0,offY+offH,width,h-offH,Sprite.TRANS_NONE,0,offY+offH,Graphics.TOP|Graphics.LEFT );
								g.drawRegion(afterImage,0,offY,width,offH,Sprite.TRANS_NONE,0,offY,Graphics.TOP|Graphics.LEFT );
					}
					break;
				}
				case EFFECT_RIGHT_CURTAIN:{
					int w=width/HORIZONTAL_SPLIT;
					int offX;
					int i;
					int offW;
					for( i=0;i<HORIZONTAL_SPLIT;i++){
								offX=i*width/HORIZONTAL_SPLIT;
								// This equals w*(offX/width + 2*how - 1), clamped to 0..w, so the
								// strips open in a wave from the right. The leftmost strip starts
								// at how 0.5 and completes at 1. With width 240 and how 0.5, the
								// strip at 120 shows 5 of its 10 pixels.
								offW=(int)(w*(offX+ms.getWidth()*how-width*(1-how))/ms.getWidth());
								if(offW>w)offW=w;
								if(offW<0)offW=0;
								
								g.drawRegion(beforeImage,offX,0,w-offW,height,Sprite.TRANS_NONE,offX,0,Graphics.TOP|Graphics.LEFT );
								g.drawRegion(afterImage,offX+w-offW,0,offW,height,Sprite.TRANS_NONE,offX+w-offW,0,Graphics.TOP|Graphics.LEFT );
					}
					break;
				}
				case EFFECT_LEFT_CURTAIN:{
					int w=width/HORIZONTAL_SPLIT;
					int offX;
					int i;
					int offW;
					for( i=0;i<HORIZONTAL_SPLIT;i++){
								offX=i*width/HORIZONTAL_SPLIT;
								// This equals w*(2*how - offX/width), clamped, so the wave runs
								// from the left. The strip at 0 is full by how 0.5. With width 240
								// and how 0.25, the strip at 0 shows 5 pixels and the strip at 120
								// shows none.
								offW=(int)(w*((ms.getWidth()+width)*how-offX)/ms.getWidth());
								if(offW>w)offW=w;
								if(offW<0)offW=0;
								
								g.drawRegion(beforeImage,offX+offW,0,w-offW,height,Sprite.TRANS_NONE,offX+offW,0,Graphics.TOP|Graphics.LEFT );
								g.drawRegion(afterImage,offX,0,offW,height,Sprite.TRANS_NONE,offX,0,Graphics.TOP|Graphics.LEFT );
					}
					break;
				}
				// offH equals h*(offY/height + 2*how - 1), clamped, so bands fill from the bottom
				// upward. With height 180 and how 0.75, the band at 0 shows 5 rows and the band at
				// 90 is full.
				case EFFECT_UP_CURTAIN:{
					int h=height/VERTICAL_SPLIT;
					int offY;
					int i;
					int offH;
					for( i=0;i<VERTICAL_SPLIT;i++){
								offY=i*h;
								offH=(int)(h*(offY+ms.getHeight()*how-height*(1-how))/ms.getHeight());
								if(offH>h)offH=h;
								if(offH<0)offH=0;
								
								g.drawRegion(beforeImage,0,offY,width,h-offH,Sprite.TRANS_NONE,0,offY,Graphics.TOP|Graphics.LEFT );
								g.drawRegion(afterImage,0,offY+h-offH,width,offH,Sprite.TRANS_NONE,0,offY+h-offH,Graphics.TOP|Graphics.LEFT );
					}
					break;
				}
				// offH equals h*(2*how - offY/height), clamped, so bands fill from the top
				// downward. With height 180 and how 0.25, the band at 0 shows 5 rows and the band
				// at 90 shows none.
				case EFFECT_DOWN_CURTAIN:{
					int h=height/VERTICAL_SPLIT;
					int offY;
					int i;
					int offH;
					for( i=0;i<VERTICAL_SPLIT;i++){
								offY=i*h;
								offH=(int)(h*((ms.getHeight()+height)*how-offY)/ms.getHeight());
								if(offH>h)offH=h;
								if(offH<0)offH=0;
								
								g.drawRegion(beforeImage,0,offY+offH,width,h-offH,Sprite.TRANS_NONE,0,offY+offH,Graphics.TOP|Graphics.LEFT );
								g.drawRegion(afterImage,0,offY,width,offH,Sprite.TRANS_NONE,0,offY,Graphics.TOP|Graphics.LEFT );
					}
					break;
				}
				case EFFECT_CROSS_FADE:
					// With a frame skip of 1, this redraw-only branch is never taken and every
					// frame blends.
					if(frames%EffectLayer.CROSS_FADE_FRAME_SKIP!=0){
						g.drawRGB(rgb,0,width,0,0,width,height,false);
						break;
					}
					// blend only every CROSS_FADE_PIXEL_SKIP-th pixel per frame, shifting the start each frame
					int howK=(int)Math.min(1024*4,1024*4*CROSS_FADE_PROGRESS_REVISE*how);
					// Pixel (x,y) is blended only when (x-offM-y) is a multiple of 7, so each
					// pixel updates once every 7 frames. That is why rgb is seeded with the before
					// pixels.
					int offM=frames/EffectLayer.CROSS_FADE_FRAME_SKIP;
					for(int y=0;y<height;y++){
						for(int x=(offM+y)%EffectLayer.CROSS_FADE_PIXEL_SKIP;x<width;x+=EffectLayer.CROSS_FADE_PIXEL_SKIP){
							int offset=x+width*y;
							int r,g_,b;
							r=((1024*4-howK)*((bef[offset]>>16)&0xff)+howK*((aft[offset]>>16)&0xff))/(1024*4);
							g_=((1024*4-howK)*((bef[offset]>>8)&0xff)+howK*((aft[offset]>>8)&0xff))/(1024*4);
							b=((1024*4-howK)*((bef[offset]>>0)&0xff)+howK*((aft[offset]>>0)&0xff))/(1024*4);
							rgb[offset]=(r<<16)|(g_<<8)|(b<<0);
						}
					}
					g.drawRGB(rgb,0,width,0,0,width,height,false);
					break;
				case EFFECT_LEFT_SCROLL:
					// Both images move right: with width 240 and how 0.25, before is drawn at x 60
					// and after at x -180, so their edges meet at 60.
					paintScroll(g,(int)((width)*how),0,(int)((-1)*(width)*(1-how)),0);
					break;
				case EFFECT_RIGHT_SCROLL:
					// Both images move left, and after enters from the right edge.
					paintScroll(g,(int)(-1*(width)*how),0,(int)((width)*(1-how)),0);
					break;
				case EFFECT_UP_SCROLL:
					// Both images move down; after enters from the top.
					paintScroll(g,0,(int)((height)*how),0,(int)(-1*(height)*(1-how)));
					break;
				case EFFECT_DOWN_SCROLL:
					// Both images move up; after enters from the bottom.
					paintScroll(g,0,(int)(-1*(height)*how),0,(int)(height*(1-how)));
					break;
				// Any other id uses the same strip reveal as the left shutter.
				default:
					{
						int w=width/HORIZONTAL_SPLIT;
						int offX;
						int i;
						int offW=(int)(w*how);
						for( i=0;i<HORIZONTAL_SPLIT;i++){
							offX=i*width/HORIZONTAL_SPLIT;
							g.drawRegion(beforeImage,offX+offW,0,w-offW,height,Sprite.TRANS_NONE,offX+offW,0,Graphics.TOP|Graphics.LEFT );
							g.drawRegion(afterImage,offX,0,offW,height,Sprite.TRANS_NONE,offX,0,Graphics.TOP|Graphics.LEFT );
						}
					}
					break;
			}
		}
		/**
		 * After is drawn second, so it covers before wherever they overlap.
		 */
		private void paintScroll(Graphics g,int x0,int y0,int x1, int y1){
			g.drawImage(beforeImage,x0,y0,Graphics.TOP|Graphics.LEFT);
			g.drawImage(afterImage,x1,y1,Graphics.TOP|Graphics.LEFT);
		}
		/**
		 * Called from causeEffect. For a cross fade it requires both snapshots to be registered
		 * already, and it starts the output buffer as a copy of the before pixels.
		 */
		void preProcess(){
			if(id==EFFECT_CROSS_FADE){
				int w=ms.getWidth(),h=ms.getHeight();
				bef=new int[w*h];
				aft=new int[w*h];
				rgb=new int[w*h];
				beforeImage.getRGB(bef,0,w,0,0,w,h);
				beforeImage.getRGB(rgb,0,w,0,0,w,h);
				afterImage.getRGB(aft,0,w,0,0,w,h);
			}
		}
		void postProcess(){
			if(id==EFFECT_CROSS_FADE){
				bef=aft=rgb=null;
			}
		}
	}
	/**
	 * Cross-fade tuning. The pixel arrays live in the outer class; isAlive allows only one running
	 * effect at a time.
	 */
	private static final int CROSS_FADE_PIXEL_SKIP=7;
	private static final int CROSS_FADE_FRAME_SKIP=1;
	private static final double CROSS_FADE_PROGRESS_REVISE=1.5;
	private int []bef,aft,rgb;
}
