/*
 * Keeps a scroll-back log of text and draws it over a dimmed snapshot of the screen. Characters
 * gather in buf until a newline; then registerLine wraps them into screen-wide pieces and appends
 * them, dropping the oldest past LOOK_BACK_LINES. Showing the layer dims the current image once,
 * proc moves the scroll offset on the look-back keys, and paint draws the newest lines upward from
 * the bottom.
 */
package net.lanbenex.epii.mscripter.core.layer;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.lanbenex.epii.mscripter.MScripterConfig;
import net.lanbenex.epii.mscripter.core.MScripter;

/**
 * Shows the log of past text lines over a darkened copy of the current screen.
 */
public class LookBackLayer{
	/**
	 * Each screen channel is scaled by 0x66/0xff, 102/255, so 200 becomes 80.
	 */
	public int blendColor=0x666666;
	public int textColor=0xffffff;
	/**
	 * A negative value turns off trimming of old entries.
	 */
	public static int LOOK_BACK_LINES=128;
	private MScripter ms;
	private boolean visible=false;
	private Vector lookBacks=new Vector();
	private Image bgImage;
	private StringBuffer buf=new StringBuffer();
	/**
	 * How many lines fit on screen at the default font height; it is fixed at construction.
	 */
	private int maxLines;
	/**
	 * Count of newest entries skipped when painting; 0 shows the latest.
	 */
	private int line=0;
	private Font f;
	public LookBackLayer(MScripter ms){
		this.ms=ms;
		f=MScripterConfig.DEFAULT_FONT;
		maxLines=ms.getHeight()/f.getHeight();
	}
	public void setTextColor(int textColor){
		this.textColor=textColor;
	}
	public void setBlendColor(int blendColor){
		this.blendColor=blendColor;
	}
	private void makeBGImage(Image baseImage){
		int w=ms.getWidth();
		int h=ms.getHeight();
		int rgb[]=new int[w*h];
		baseImage.getRGB(rgb,0,w,0,0,w,h);
		int blendR=blendColor>>16&0xff;
		int blendG=blendColor>>8&0xff;
		int blendB=blendColor>>0&0xff;
		for(int i=0;i<w*h;i++){
			rgb[i]=((((rgb[i]>>16)&0xff)*blendR/0xff)<<16)|
				   ((((rgb[i]>>8) &0xff)*blendG/0xff)<<8 )|
				   ((((rgb[i]>>0) &0xff)*blendB/0xff)<<0 );
		}
		bgImage=Image.createImage(ms.getWidth(),ms.getHeight());
		bgImage.getGraphics().drawRGB(rgb,0,w,0,0,w,h,false);
	}
	/**
	 * A piece is cut once its width plus one 'あ' would exceed the screen, which leaves a margin of
	 * one wide character. Text not yet ended by a newline stays in buf.
	 */
	private void registerLine(){
		char []chars=new String(buf).toCharArray();
		buf=new StringBuffer();
		StringBuffer lineBuffer=new StringBuffer();
		int charWidth=f.charWidth('あ');
		int width=ms.getWidth();
		for(int i=0;i<chars.length;i++){
			lineBuffer.append(chars[i]);
			String temp=lineBuffer.toString();
			if(f.stringWidth(temp)+charWidth>width){
				lookBacks.addElement(temp);
				lineBuffer=new StringBuffer();
			}
		}
		if(lineBuffer.length()>0){
			lookBacks.addElement(lineBuffer.toString());
		}
		if(LOOK_BACK_LINES<0)return;
		for(;lookBacks.size()>LOOK_BACK_LINES;){
			lookBacks.removeElementAt(0);
		}
	}
	public void add(String s){
		for(int i=0;i<s.length();i++)add(s.charAt(i));
	}
	public void add(char c){
		if(c=='\n'){
			registerLine();
			return ;
		}
		buf.append(c);
	}
	public void setVisible(boolean b){
		if(b){
			onVisible();
		}else{
			onInvisible();
		}
	}
	public boolean isVisible(){return visible;}
	private void onVisible(){
		// The snapshot and offset reset only when the layer goes from hidden to shown, so repeated
		// calls keep the scroll position.
		if(!visible){
			line=0;
			makeBGImage(ms.getCurrentImage());
		}
		visible=true;
	}
	private void onInvisible(){
		bgImage=null;
		visible=false;
	}
	
	/**
	 * Up is allowed only while older entries remain beyond the visible page. Either key makes the
	 * layer visible; nothing here hides it.
	 */
	public void proc(){
		if(ms.isLookBackUpPressed()){
			if(line+maxLines<lookBacks.size() && visible)line++;
		}else if(ms.isLookBackDownPressed()){
			if(line>0 && visible)line--;
		}else{
			return;
		}
		setVisible(true);
	}
	public void paint(Graphics g){
		if(!visible)return ;
		g.drawImage(bgImage,0,0,Graphics.TOP|Graphics.LEFT);
		
		if(lookBacks.size()<1)return;
		g.setFont(f);
		g.setColor(textColor);
		int y=ms.getHeight();
		for(int i=0;i<maxLines;i++){
			// The entry index counts back from the newest, shifted by line; the loop stops early
			// when entries run out.
			int id=lookBacks.size()-1-i-line;
			if(id<0)break;
			String s=(String)lookBacks.elementAt(id);
			g.drawString(s,0,y,Graphics.BOTTOM|Graphics.LEFT);
			y-=f.getHeight();
		}
	}
}
