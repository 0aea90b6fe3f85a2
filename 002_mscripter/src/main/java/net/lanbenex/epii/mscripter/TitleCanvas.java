/*
 * Draws a loading screen, a title menu, an animated about screen and a load-failure screen on one
 * full-screen game canvas, and handles keys and soft commands for them. The mode field is the
 * shared state: loadSuccess, loadFailed, the commands and the constructor change it, and paint
 * reads it to pick one painter per frame. start shows the canvas and launches the script thread.
 * The loading callbacks, gotoTitle and gotoAbout swap the visible command set. The about and
 * failure screens restart the timer on entry, because their animation and timeout are measured
 * from then.
 */
package net.lanbenex.epii.mscripter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class TitleCanvas extends GameCanvas implements CommandListener,ThreadCanvas{
    
    /**
     * Each entry is one paragraph; paintAbout wraps it to the screen width and starts every entry
     * on a new line.
     */
    private static final  String[] ABOUT_MESSAGE = 
    	{"MScripter(えむすくりぷた)は、NScripterの非公式互換エンジンです。",
    	 "あくまでも非公式ですので、対応していない命令や、本家とは若干挙動の違う命令などもあり、正常に動作しない可能性があります。ご了承ください。",
    	 "また画像などのデータを取得する際に、パケット通信を行うことがあります。パケット定額制のプランに加入することを強く推奨します。"};
    private static final int MODE_LOADING = 0;
    private static final int MODE_TITLE = 1;
    private static final int MODE_ABOUT = 2;
    private static final int MODE_LOAD_FAILED = 3;
    public static final int BG_STYLE_COLOR = 1;
    public static final int BG_STYLE_IMAGE = 2;
    private static final int START = 1;
    private static final int LOAD = 2;
    /**
     * Mutable public statics read on every title paint, so changes show on the next frame.
     */
    public static int BG_STYLE = BG_STYLE_COLOR;
    public static int BG_COLOR = 0xffffff;
    public static Image BG_IMAGE = null;
    
    public static String START_TEXT = "S t a r t";
    public static String LOAD_TEXT = "L o a d";
    public static int TEXT_COLOR = 0xffcc66;
    public static int SHADOW_COLOR = 0xffee99;
    public static int SELECT_TEXT_COLOR = 0x9999ff;
    public static int SELECT_SHADOW_COLOR = 0x0000ff;
    
    private static final String MOBILE_LABEL = "M o b i l e";
    private static final String MSCRIPTER_LABEL = "M S c r i p t e r";
    /**
     * The about labels type out one character per 100 ms, then climb together for 500 ms.
     */
    private static final int ABOUT_CHAR_TIME = 100;
    private static final int ABOUT_CLIMB_TIME = ABOUT_CHAR_TIME * 5;
    
    private MScripterMIDlet midlet;
    private MScripterThread scriptThread;
    private MScripterTimer timer = new MScripterTimer();
    private String failMsg = "";
    private int mode = MODE_TITLE;
    private int select = START;
    private Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private int fontHeight = titleFont.getHeight();
    private Graphics graphics;
    private Command exit = new Command("Exit", "アプリケーションを終了する", Command.EXIT, 1);
    private Command about = new Command("About", "このアプリケーションについて", Command.HELP, 2);
    private Command url = new Command("Site", "MScripter 公式サイトへ",Command.ITEM ,2);
    private Command back = new Command("Back", "タイトル画面へ", Command.BACK, 2);
    
    public TitleCanvas(MScripterMIDlet midlet){
    	// Passing false keeps key events flowing to keyPressed.
    	super(false);
    	this.midlet = midlet;
    	// GameCanvas graphics draw to an off-screen buffer that paint shows with flushGraphics.
    	this.graphics = getGraphics();
    	// Only Exit is offered while loading; About is added once the title appears.
    	addCommand(exit);
    	setCommandListener(this);
    	mode = MODE_LOADING;
    }
    
    public void start(){
    	Display.getDisplay(midlet).setCurrent(this);
    	scriptThread = new MScripterThread(this);
    	scriptThread.start();
    }
    
    public void loadFailed(String failMsg){
    	this.failMsg = failMsg;
    	mode = MODE_LOAD_FAILED;
    	// Restarts the timer so the three-second exit in paintLoadFailed counts from the failure.
    	timer.reset();
    }
    public void loadSuccess(){
    	gotoTitle();
    }
    
    public void stop(){
    	scriptThread.stopThread();
    }
    
    public void proc(){
    }
    
    public void paint(){
    	timer.count();
    	switch(mode){
    	case MODE_LOADING:
    		paintLoading();
    		break;
    	case MODE_TITLE:
    		paintTitle();
    		break;
    	case MODE_ABOUT:
    		paintAbout();
    		break;
    	case MODE_LOAD_FAILED:
    		paintLoadFailed();
    		break;
    	}
    	// Copies the buffer to the display; without it nothing drawn this frame becomes visible.
    	flushGraphics();
    }
    public void errorExit(String message){
		System.out.println("予期しないエラーが発生しました。");
		System.out.println("実行を停止します : "+message);
		// Ends the MIDlet after logging the message to standard output.
		midlet.notifyDestroyed();
	}
    
    private void paintLoading(){
    	int width = getWidth();
    	int height = getHeight();
    	graphics.setColor(0x000000);
    	graphics.fillRect(0, 0, width, height);
    	graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    	graphics.setColor(0xffffff);
    	graphics.drawString("Now loading ...", width/2, height/2 , Graphics.HCENTER | Graphics.BOTTOM );
    	
    }
    
    private void paintTitle(){
    	int width = getWidth();
    	int height = getHeight();
    	graphics.setColor(BG_COLOR);
    	graphics.fillRect(0, 0, width, height);
    	// The image covers the colour fill only when the image style is chosen and an image is
    	// set.
    	if(BG_IMAGE!=null&&BG_STYLE == BG_STYLE_IMAGE){
        	graphics.drawImage(BG_IMAGE, 0, 0, Graphics.LEFT | Graphics.TOP);
    	}
    	
    	graphics.setFont(titleFont);
    	if(select == START){
    		// With a 20 px font and 320 px height, Start sits on y 230 and Load on 260.
    		MScripterUtil.drawString(graphics, START_TEXT, width/2, (int)(height - fontHeight * 4.5),Graphics.HCENTER | Graphics.BOTTOM ,SELECT_TEXT_COLOR,SELECT_SHADOW_COLOR);
    	}else{
    		MScripterUtil.drawString(graphics, START_TEXT,width/2,  (int)(height - fontHeight * 4.5), Graphics.HCENTER | Graphics.BOTTOM, TEXT_COLOR, SHADOW_COLOR);
    	}
    	if(select == LOAD){
    		MScripterUtil.drawString(graphics, LOAD_TEXT,width/2, (int)( height - fontHeight * 3.0), Graphics.HCENTER | Graphics.BOTTOM, SELECT_TEXT_COLOR,SELECT_SHADOW_COLOR);
    	}else{
    		MScripterUtil.drawString(graphics, LOAD_TEXT,width/2,  (int)(height - fontHeight * 3.0), Graphics.HCENTER | Graphics.BOTTOM, TEXT_COLOR, SHADOW_COLOR);
    	}
    	Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	graphics.setFont(font);
    	// The two credit lines stack at the bottom right; the upper one sits one small-font height
    	// above the lower.
    	MScripterUtil.drawString(graphics, "Powered by MScripter 0.2 beta.", width - 1, height - font.getHeight() - 1, Graphics.RIGHT | Graphics.BOTTOM, 0, 0xffffff);
    	MScripterUtil.drawString(graphics, "(c) 2009 sample-author, all rights reserved.", width - 1, height - 1, Graphics.RIGHT| Graphics.BOTTOM, 0, 0xffffff);
    	
    }
    
    private void paintAbout(){
    	int width = getWidth();
    	int height = getHeight();
    	graphics.setColor(0xffffff);
    	graphics.fillRect(0, 0, width, height);
    	int elapsed = timer.elapsedMillis();
    	// Both labels total 11 plus 17 characters, so time is negative for the first 3000 ms,
    	// while typing runs, and the climb starts at zero.
    	int time = elapsed - ABOUT_CHAR_TIME * (MOBILE_LABEL.length() + MSCRIPTER_LABEL.length() + 2) ;
    	Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,Font.SIZE_LARGE);
    	graphics.setFont(font);
    	int fontHeight = font.getHeight();
    	int aboutX = (width - font.stringWidth(MSCRIPTER_LABEL))/2;
    	int mobileChars = Math.min(MOBILE_LABEL.length(), elapsed/ABOUT_CHAR_TIME);
    	char firstChar = MOBILE_LABEL.charAt(0);
    	// Clamped between 0 and half a font height; with a 20 px font and time 250 this gives
    	// 20*250/500/2 = 5.
    	int mobileY = Math.max(0, Math.min(fontHeight/2, ((fontHeight * time/ABOUT_CLIMB_TIME)/2)));
    	if(mobileChars > 0){
    		MScripterUtil.drawString(graphics, String.valueOf(firstChar), aboutX, mobileY, Graphics.LEFT|Graphics.TOP,0xff,0x9999ff);
    	}
       	// The rest of the Mobile line disappears once the climb starts, leaving only its first
       	// character.
       	if(mobileChars > 1 && time < 0 ){
    		MScripterUtil.drawString(graphics, MOBILE_LABEL.substring(1, mobileChars), aboutX + font.charWidth(firstChar), mobileY, Graphics.LEFT|Graphics.TOP,0xff0000, 0xff9999);
    	}
       	
       // Counting starts after Mobile's 11 ticks; at 1500 ms this gives 15 - 11 = 4 characters,
       // drawn from index 1 after the shared first character.
       int mscripterChars = Math.min(MSCRIPTER_LABEL.length(), elapsed/ABOUT_CHAR_TIME - MOBILE_LABEL.length());
       // This line moves up from one font height as Mobile moves down, and both meet at half a
       // font height to form one row.
       int mscripterY = Math.min(fontHeight, Math.max(fontHeight/2, fontHeight - (fontHeight * time/ABOUT_CLIMB_TIME)/2));
       if(mscripterChars > 1 ){
    		MScripterUtil.drawString(graphics, MSCRIPTER_LABEL.substring(1, mscripterChars), aboutX + font.charWidth(firstChar), mscripterY, Graphics.LEFT|Graphics.TOP,0xff,0x9999ff);
    	}
       
       // At 5500 ms in total the timer restarts and the animation loops.
       if(time > 2500){
    	   timer.reset();
       }
       
       font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
       graphics.setFont(font);
       graphics.setColor(0);
       StringBuffer buf = new StringBuffer();
       int count = 0;
       for(int i = 0; i < ABOUT_MESSAGE.length; i++){
    	   for(int j = 0; j < ABOUT_MESSAGE[i].length(); j++){
    		   buf.append(ABOUT_MESSAGE[i].charAt(j));
    		   // A line is emitted once adding one more wide character would overflow the width,
    		   // so lines keep that margin.
    		   if(font.stringWidth(buf.toString()+"あ") > width){
    			   graphics.drawString(buf.toString(), width/2, fontHeight * 2 + count * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
    			   count++;
    			   buf = new StringBuffer();
    		   }
    	   }
    	   // Flushes each paragraph's remainder; count also advances when the remainder is empty.
    	   graphics.drawString(buf.toString(), width/2, fontHeight * 2 + count * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
    	   buf = new StringBuffer();
    	   count++;
       }
    	
    }
    
    private void paintLoadFailed(){
    	// Exits once 3000 ms have passed, but this frame is still painted.
    	if(timer.isElapsedMillis(3000)){
    		midlet.notifyDestroyed();
    	}
    	
    	int width = getWidth();
    	int height = getHeight();
    	graphics.setColor(0);
    	graphics.fillRect(0, 0, width, height);
    	Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    	graphics.setFont(font);
    	graphics.setColor(0xff0000);
    	graphics.drawString("設定ファイルの読み込みに失敗しました", width/2, height/2, Graphics.BOTTOM|Graphics.HCENTER);
    	graphics.drawString(failMsg, width/2, height/2 + font.getHeight(), Graphics.BOTTOM|Graphics.HCENTER);
    }
    
    private void gotoTitle(){
    	mode = MODE_TITLE;
    	// Removing a command that is not present, or adding one already present, has no effect in
    	// MIDP.
    	removeCommand(back);
    	removeCommand(url);
    	addCommand(about);
    	addCommand(exit);
    }
    
    private void gotoAbout(){
    	mode = MODE_ABOUT;
    	removeCommand(about);
    	removeCommand(exit);
    	addCommand(back);
    	addCommand(url);
    	// Restarts the animation from its first character.
    	timer.reset();
    }
    
	protected void keyPressed(int keyCode) {
		// Keys act only in title mode; Up and Down set the choice directly without wrapping.
		switch(getGameAction(keyCode)){
		case Canvas.UP:
			if(mode == MODE_TITLE) {
				select = START;
			}
			break;
		case Canvas.DOWN:
			if(mode == MODE_TITLE) {
				select = LOAD;
			}
			break;
		case Canvas.FIRE:
			if(mode == MODE_TITLE){
				switch(select){
				case START:
					midlet.gotoGame();
					break;
				case LOAD:
					midlet.gotoGameLoad();
					break;
				}
			}
			break;
		}
	}
    public void commandAction(Command command, Displayable disp) {
        if (command == exit) {
        	midlet.notifyDestroyed();
        }else if(command == about){
        	gotoAbout();
        }else if(command == back){
        	gotoTitle();
		}else if(command == url){
        	// Exceptions from the request are printed; other throwables are caught and ignored.
        	try {
        		midlet.platformRequest("http://mscripter-site.example/");
        	}catch(Exception e){
        		System.out.println("URL のオープンに失敗しました");
        		e.printStackTrace();
        	}catch(Throwable t){
        		
        	}
        	
        }
    }
}
