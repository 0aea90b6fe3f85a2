/*
 * Hosts the script engine on screen: it builds a menu of commands, forwards key state to
 * MainKeyState and frame calls to the MScripter engine, and draws each frame into one off-screen
 * Graphics. The engine area is a fixed 240×180 region centred on the canvas, with a caption image
 * above it, version text at the bottom right and, in debug mode, live statistics and recent
 * messages. start must come first, since it creates the thread that later drives proc and paint.
 * exit and errorExit switch the canvas into a message mode in which proc idles and paint shows
 * only the wrapped message until the display time runs out.
 */
package net.lanbenex.epii.mscripter;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.lanbenex.epii.mscripter.core.MScripter;
import net.lanbenex.epii.mscripter.core.MScripterCanvas;
import net.lanbenex.epii.mscripter.message.DebugMessage;
import net.lanbenex.epii.mscripter.message.DebugMessageOutput;

/**
 * ゲーム画面を担当するCanvas
 */
public class MainCanvas extends GameCanvasEx implements MScripterCanvas, CommandListener, ThreadCanvas
{

  /**
   * Size of the region handed to the engine; paint centres it, so on a 240-wide, 320-high canvas
   * it starts at offset (0, 70).
   */
  public static final int GAME_WIDTH = 240;
  public static final int GAME_HEIGHT = 180;

  private MScripterMIDlet midlet;
  private MScripterThread mt;
  private Graphics g;
  private DebugMessageOutput out;
  private Font infoFont;
  private int infoFontHeight;

  private MainKeyState keyState;

  private MScripter ms;

  private int width;
  private int height;


  /**
   * While true, proc stops running the script and paint draws only errorMessage. It is volatile,
   * so the thread that calls registerExit and the thread that paints see the same value.
   */
  private volatile boolean errorMode = false;
  private int errorColor = 0xFF0000;
  private String[] errorMessage;
  /**
   * Time in milliseconds when the message was registered, measured against ERROR_SHOW_TIME in
   * paint.
   */
  private long errorTime;

  private Image captionImage;
  /**
   * Two pre-rendered version lines, stacked at the bottom-right corner.
   */
  private Image[] versionImage;

  // コマンド
  // ---- Debug ----------------------
  private Command debugChange = new Command("デバッグモード", Command.ITEM, 1);
  // ---- Save / Load ----------------
  private Command save = new Command("セーブする", Command.ITEM, 2);
  private Command load = new Command("ロードする", Command.ITEM, 2);
  // ---- Print Speed ---------------
  private Command speedLow = new Command("低速", Command.ITEM, 3);
  private Command speedMedium = new Command("普通", Command.ITEM, 3);
  private Command speedHigh = new Command("高速", Command.ITEM, 3);
  // ---- Exit -----------------------
  private Command restart = new Command("始めからやりなおす", Command.ITEM, 3);
  private Command gotoTitle = new Command("タイトル画面へ戻る", Command.ITEM, 3);
  private Command exit = new Command("このアプリを終了する", Command.ITEM, 1);


  /**
   * コンストラクタ。Canvas のサイズなどを決定する。
   *
   * @param midlet MIDlet
   */
  public MainCanvas(MScripterMIDlet midlet)
  {
    super(false);
    // The Graphics is fetched once here and reused by every paint call, which resets its clip and
    // translation each frame.
    g = getGraphics();
    this.out = new DebugMessageOutput();
    this.infoFont = MScripterConfig.DEFAULT_FONT;
    this.infoFontHeight = infoFont.getHeight();
    width = getWidth();
    height = getHeight();
    this.versionImage = new Image[2];

    this.midlet = midlet;
    setCaption("");
    setVersionStr("", "");
    
    keyState = new MainKeyState(this);
    ms = new MScripter(this, GAME_WIDTH, GAME_HEIGHT);

    setCommandListener(this);

    // Group numbers start at 1. The debug group takes number 1 only when enabled, so save/load is
    // group 2 with debug on and group 1 with it off.
    int i = 1;
    if(MScripterConfig.ENABLE_DEBUG_MODE)
    {
      addCommand(i, debugChange);
      setCommandGroupName(i++, "デバッグ");
    }
    addCommand(i, save);
    addCommand(i, load);
    setCommandGroupName(i++, "セーブ / ロード");
    addCommand(i, speedLow);
    addCommand(i, speedMedium);
    addCommand(i, speedHigh);
    setCommandGroupName(i++, "文字速度変更");
    addCommand(i, restart);
    addCommand(i, gotoTitle);
    addCommand(i, exit);
    setCommandGroupName(i++, "終了");

    // The engine starts at medium text speed, the same setting as the speedMedium command.
    ms.setSpeedMedium();
  }


  /**
   * セーブ
   */
  public void save()
  {
    ms.save();
  }


  /**
   * ロード
   */
  public void load()
  {
    ms.load();
  }


  /**
   * コマンドリスナ
   */
  public void commandAction(Command command, Displayable displayable)
  {
    // This flips a global flag, so paint starts or stops drawing the statistics overlay and print
    // starts or stops copying lines to the screen buffer.
    if(command == debugChange) MScripterConfig.DEBUG_MODE = !MScripterConfig.DEBUG_MODE;
    else if(command == save) save();
    else if(command == load) load();
    else if(command == speedLow) ms.setSpeedLow();
    else if(command == speedMedium) ms.setSpeedMedium();
    else if(command == speedHigh) ms.setSpeedHigh();
    else if(command == restart) midlet.gotoGame();
    else if(command == gotoTitle) exit("タイトル画面へ戻ります");
    else if(command == exit) midlet.notifyDestroyed();
  }


  /**
   * ゲームを開始する。
   */
  public void start()
  {
    // The canvas is made current before the thread starts, so the first frame draws to a visible
    // screen.
    Display.getDisplay(midlet).setCurrent(this);
    mt = new MScripterThread(this);
    mt.start();
  }


  /**
   * ゲームを終了する。
   */
  public void stop()
  {
    // Only valid after start, because mt is created there.
    mt.stopThread();
  }



  /**
   * ゲームロジック
   */
  public void proc()
  {
    // Once an exit is registered the script no longer advances, while paint keeps drawing the
    // message.
    if(errorMode) return;

    ms.proc();    
  }


  /**
   * 画面描画といくらか操作系のロジック
   */
  public void paint()
  {
    g.setClip(0, 0, width, height);
    g.setColor(0);
    g.fillRect(0, 0, width, height);

    if(errorMode)
    {
      // A display time of zero or less keeps the message on screen with no time limit.
      if(MScripterConfig.ERROR_SHOW_TIME > 0)
      {
        if(System.currentTimeMillis() - errorTime > MScripterConfig.ERROR_SHOW_TIME)
        {
          // After stopping the thread and switching to the menu, this call still finishes drawing
          // the current frame.
          stop();
          midlet.gotoMenu();
        }
      }

      int length = errorMessage.length;
      g.setFont(infoFont);
      g.setColor(errorColor);
      for(int i=0;i<length;i++) g.drawString(errorMessage[i], width / 2, height / 2 + (i - length / 2) * infoFontHeight, Graphics.HCENTER | Graphics.BOTTOM);
      flushGraphics();
      return;
    }

    // The caption is centred a quarter of the way into the space left by the engine's height. On a
    // 320-high screen with a 180-high engine it sits at y = 35.
    g.drawImage(captionImage, width / 2, (height - ms.getHeight()) / 4, Graphics.HCENTER | Graphics.VCENTER);
    
    g.translate((width - GAME_WIDTH) / 2, (height - GAME_HEIGHT) / 2);
    g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
    ms.paint(g);

    // Subtracting the current translation resets the origin to (0, 0) whatever offset was applied
    // above.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(0, 0, width, height);
    // The first version line ends one version-font height above the bottom edge, so it sits
    // directly above the second line.
    g.drawImage(versionImage[0], width, height - MScripterConfig.VERSION_FONT.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
    g.drawImage(versionImage[1], width, height, Graphics.RIGHT | Graphics.BOTTOM);
    
    if(MScripterConfig.DEBUG_MODE)
    {
      g.setColor(0xFF0000);
      // Outlines the rows the engine area covers, across the full canvas width.
      g.drawRect(0, (height - GAME_HEIGHT) / 2, width - 1, GAME_HEIGHT - 1);
      
      g.setFont(infoFont);
      String st1 = "FPS : " + MScripterUtil.double2string(mt.getActualFPS(), 2);
      String st2 = "Memory : " + MScripterUtil.byte2readable(mt.getCurrentFreeMemory()) + " (min : " + MScripterUtil.byte2readable(mt.getMinFreeMemory()) + ")";
      // Shows one less than the value getLineNumber returns.
      String st3 = "Line : " + (ms.getLineNumber() - 1);
 
      MScripterUtil.drawString(g, st1, 0, 0, Graphics.TOP | Graphics.LEFT, 0, 0xFFFFFF);
      MScripterUtil.drawString(g, st2, 0, infoFontHeight, Graphics.TOP | Graphics.LEFT, 0, 0xFFFFFF);
      MScripterUtil.drawString(g, st3, 0, infoFontHeight * 2, Graphics.TOP | Graphics.LEFT, 0, 0xFFFFFF);
  
      out.paint(g);
    }
    flushGraphics();
  }


  public void setCaption(String str)
  {
    // The caption is rendered to an image once here, so paint only copies the image each frame.
    this.captionImage = MScripterUtil.string2image(str, MScripterConfig.CAPTION_COLOR, MScripterConfig.CAPTION_BGCOLOR, 0xFFFFFF, MScripterConfig.CAPTION_FONT);
  }


  public void setVersionStr(String str1, String str2)
  {
    this.versionImage[0] = MScripterUtil.string2image(str1, MScripterConfig.VERSION_COLOR, MScripterConfig.VERSION_BGCOLOR, 0xFFFFFF, MScripterConfig.VERSION_FONT);
    this.versionImage[1] = MScripterUtil.string2image(str2, MScripterConfig.VERSION_COLOR, MScripterConfig.VERSION_BGCOLOR, 0xFFFFFF, MScripterConfig.VERSION_FONT);
  }


  /**
   * Up キーが押されているかどうかを取得する。
   */
  public boolean isUpPressed()
  {
    // Each query reads the bit field that MainKeyState updates from key events.
    return keyState.isUpPressed();
  }


  /**
   * Down キーが押されているかどうかを取得する。
   */
  public boolean isDownPressed()
  {
    return keyState.isDownPressed();
  }


  /**
   * Left キーが押されているかどうかを取得する。
   */
  public boolean isLeftPressed()
  {
    return keyState.isLeftPressed();
  }


  /**
   * Right キーが押されているかどうかを取得する。
   */
  public boolean isRightPressed()
  {
    return keyState.isRightPressed();
  }


  /**
   * 肯定ボタンが押されているかどうかを取得する。
   */
  public boolean isClickLeftPressed()
  {
    return keyState.isClickLeftPressed();
  }


  /**
   * 否定ボタンが押されているかどうかを取得する。
   */
  public boolean isClickRightPressed()
  {
    return keyState.isClickRightPressed();
  }


  /**
   * バックログ上のUpキーが押されているかどうかを取得する。
   */
  public boolean isLookBackUpPressed()
  {
    return keyState.isLookBackUpPressed();
  }


  /**
   * バックログ上のDownキーが押されているかどうかを取得する。
   */
  public boolean isLookBackDownPressed()
  {
    return keyState.isLookBackDownPressed();
  }


  /**
   * スキップボタンが押されているかどうかを取得する。
   */
  public boolean isSkipPressed()
  {
    return keyState.isSkipPressed();
  }


  /**
   * 上位クラスでのキーリスナから呼び出される。
   */
  public void keyPressedEx(int keyCode)
  {
    // Key codes go to MainKeyState, which updates its bits and, on release of a click key, calls
    // back into this canvas.
    keyState.keyPressed(keyCode);
  }

  protected void keyReleasedEx(int keyCode)
  {
    keyState.keyReleased(keyCode);
  }


  public void onClickLeftReleased()
  {
    // Called by MainKeyState after the confirm key's bit has been cleared, so isClickLeftPressed
    // is already false while the engine handles the click.
    ms.onLeftClick();
  }

  public void onClickRightReleased()
  {
    ms.onRightClick();
  }

  
  /**
   * System.out に print する情報を 1 つ追加する。
   */
  public void print(String st)
  {
    // Plain messages are sent as NOTICE, so they are dropped when ERROR_REPORT lacks the NOTICE
    // bit.
    print(st, DebugMessage.NOTICE);
  }
  /**
   * type is a bit, NOTICE, WARNING or ERROR, tested against the ERROR_REPORT mask. Any other value
   * skips the mask and is always printed, labelled "(Invalid)".
   */
  public void print(String st, int type)
  {
    String stringType;
    switch(type)
    {
      case DebugMessage.NOTICE:
        stringType = "Notice : ";
        if((MScripterConfig.ERROR_REPORT & DebugMessage.NOTICE) == 0) return;
        break;
      case DebugMessage.WARNING:
        stringType = "Warning : ";
        if((MScripterConfig.ERROR_REPORT & DebugMessage.WARNING) == 0) return;
        break;
      case DebugMessage.ERROR:
        stringType = "Error : ";
        if((MScripterConfig.ERROR_REPORT & DebugMessage.ERROR) == 0) return;
        break;
      default:
        stringType = "(Invalid) : ";
    }

    // Trailing newlines are removed repeatedly, so "a\nb\n\n" becomes "a\nb" and splits into two
    // lines with no empty ones.
    st = st.trim();
    while(st.length() > 0 && st.charAt(st.length() - 1) == '\n') st = st.substring(0, st.length() - 1).trim();
    String[] sts = MScripterUtil.split(st, '\n');

    for(int i=0;i<sts.length;i++)
    {
      System.out.println(stringType + sts[i]);
      // Lines reach the on-screen buffer only while debug mode is on. The console copy is printed
      // either way.
      if(MScripterConfig.DEBUG_MODE) out.add(sts[i], type);
    }
  }


  /**
   * プレイヤーのエラーでは無く、ゲームの正常な終了が発生したとき。
   */
  public void exit(String reason)
  {
    // Normal endings, including the return-to-title command, use this path and differ from
    // errorExit only in colour.
    errorColor = 0xFFFFFF; // 白
    registerExit(reason);
  }


  /**
   * プレイヤーのエラーではなく、ゲームの異常終了が発生したとき。
   */
  public void errorExit(String message)
  {
    errorColor = 0xFF0000; // 赤
    registerExit(message);
  }


  private void registerExit(String reason)
  {
    // The width of one wide character is kept as a margin, so every wrapped line leaves room for
    // at least one more such character.
    int charWidth = infoFont.charWidth('あ');
    Vector messageVector = new Vector();
    StringBuffer lineBuffer = new StringBuffer();
    String tempStr;
    for(int i=0;i<reason.length();i++)
    {
      // Each newline closes the current line, so two newlines in a row give an empty line.
      if(reason.charAt(i) == '\n')
      {
        messageVector.addElement(lineBuffer.toString());
        lineBuffer = new StringBuffer();
      }
      else
      {
        lineBuffer.append(reason.charAt(i));
        tempStr = lineBuffer.toString();
        // A line is closed as soon as it plus the margin is wider than the canvas. With a width of
        // 240 and a margin of 12, it breaks once the text is wider than 228.
        if(infoFont.stringWidth(tempStr) + charWidth > width)
        {
          messageVector.addElement(tempStr);
          lineBuffer = new StringBuffer();
        }
      }
    }
    // A final partial line is kept only if it has characters, so a trailing newline adds no extra
    // empty line.
    if(lineBuffer.length() > 0) messageVector.addElement(lineBuffer.toString());
    
    // Filled before it is handed to paint, which may be drawing the previous message meanwhile.
    String[] lines = new String[messageVector.size()];
    for(int i=0;i<messageVector.size();i++) lines[i] = (String)messageVector.elementAt(i);
    errorMessage = lines;
    errorTime = System.currentTimeMillis();
    // Set last, so paint on the game thread finds the message ready.
    errorMode = true;
  }

}
