/*
 * Turns raw key events into one bit per logical button in a single int. Game actions (arrows and
 * fire) are checked first, and other codes fall back to a table indexed by key code. Release
 * clears the bit and then notifies the canvas of a click. The canvas reads the bits through the
 * is…Pressed queries.
 */
package net.lanbenex.epii.mscripter;

import javax.microedition.lcdui.Canvas;

/**
 * ゲーム画面でキー入力を扱うObject
 */
class MainKeyState
{
  // ボタンの種類
  public static final int KEY_NONE = 0;
  public static final int KEY_UP = 1;
  public static final int KEY_DOWN = 2;
  public static final int KEY_LEFT = 3;
  public static final int KEY_RIGHT = 4;
  public static final int KEY_CLICK_LEFT = 5;// 肯定
  public static final int KEY_CLICK_RIGHT = 6; // 否定
  public static final int KEY_LOOK_BACK_UP = 7;
  public static final int KEY_LOOK_BACK_DOWN = 8;
  public static final int KEY_SKIP = 9;


  // mKeyCode → KeyState
  private static int MAX_KEY_CODE = 64;
  /**
   * Indexed by raw key code from 0 to 63. Entries never set stay 0, which is KEY_NONE. The digit,
   * '#' and '*' characters index their character codes, for example '5' is 53.
   */
  public static int[] KEY_MAP = new int[MAX_KEY_CODE];

  static
  {
    KEY_MAP['0'] = KEY_NONE;
    KEY_MAP['1'] = KEY_NONE;
    KEY_MAP['2'] = KEY_UP;
    KEY_MAP['3'] = KEY_NONE;
    KEY_MAP['4'] = KEY_LEFT;
    KEY_MAP['5'] = KEY_CLICK_LEFT;
    KEY_MAP['6'] = KEY_RIGHT;
    KEY_MAP['7'] = KEY_NONE;
    KEY_MAP['8'] = KEY_DOWN;
    KEY_MAP['9'] = KEY_NONE;
    KEY_MAP['#'] = KEY_NONE;
    KEY_MAP['*'] = KEY_NONE;
  }

  private MainCanvas can;
  /**
   * Bit n is set while button n is held. For example, holding up and fire gives 2 | 32 = 34.
   */
  private int state = 0;

  /**
   * コンストラクタ。Canvas を設定する。
   */
  MainKeyState(MainCanvas can)
  {
    this.can = can;
  }

  // キーイベント取得
  void keyPressed(int keyCode)
  {
    int key = KEY_NONE;
    // A code the device reports as a game action never reaches the table.
    switch(can.getGameAction(keyCode))
    {
      case Canvas.LEFT:  key = KEY_LEFT; break;
      case Canvas.RIGHT: key = KEY_RIGHT; break;
      case Canvas.UP:    key = KEY_UP; break;
      case Canvas.DOWN:  key = KEY_DOWN; break;
      case Canvas.FIRE:  key = KEY_CLICK_LEFT; break;
      default:
        // Negative codes and codes of 64 or more become KEY_NONE.
        if(keyCode >= 0 && keyCode < MAX_KEY_CODE) key = KEY_MAP[keyCode];
        break;
    }
    // KEY_NONE sets bit 0, which no query reads.
    state |= 1 << key;
  }

  void keyReleased(int keyCode)
  {
    int key = KEY_NONE;
    switch(can.getGameAction(keyCode))
    {
      case Canvas.LEFT:  key = KEY_LEFT; break;
      case Canvas.RIGHT: key = KEY_RIGHT; break;
      case Canvas.UP:    key = KEY_UP; break;
      case Canvas.DOWN:  key = KEY_DOWN; break;
      case Canvas.FIRE:  key = KEY_CLICK_LEFT; break;
      default:
        if(keyCode >= 0 && keyCode < MAX_KEY_CODE) key = KEY_MAP[keyCode];
        break;
    }
    // There is one bit per button, so if FIRE and '5' are both held, releasing either clears the
    // confirm bit.
    state &= ~(1 << key);

    // The callback runs after the bit is cleared.
    if(key == KEY_CLICK_LEFT) can.onClickLeftReleased();
    else if(key == KEY_CLICK_RIGHT) can.onClickRightReleased();
  }


  /**
   * Up キーが押されているかどうかを取得する。
   */
  public boolean isUpPressed()
  {
    return (state & (1 << KEY_UP)) != 0;
  }


  /**
   * Down キーが押されているかどうかを取得する。
   */
  public boolean isDownPressed()
  {
    return (state & (1 << KEY_DOWN)) != 0;
  }


  /**
   * Left キーが押されているかどうかを取得する。
   */
  public boolean isLeftPressed()
  {
    return (state & (1 << KEY_LEFT)) != 0;
  }


  /**
   * Right キーが押されているかどうかを取得する。
   */
  public boolean isRightPressed()
  {
    return (state & (1 << KEY_RIGHT)) != 0;
  }


  /**
   * 肯定ボタンが押されているかどうかを取得する。
   */
  public boolean isClickLeftPressed()
  {
    return (state & (1 << KEY_CLICK_LEFT)) != 0;
  }


  /**
   * 否定ボタンが押されているかどうかを取得する。
   */
  public boolean isClickRightPressed()
  {
    return (state & (1 << KEY_CLICK_RIGHT)) != 0;
  }


  /**
   * バックログ上のUpキーが押されているかどうかを取得する。
   */
  public boolean isLookBackUpPressed()
  {
    return (state & (1 << KEY_LOOK_BACK_UP)) != 0;
  }


  /**
   * バックログ上のDownキーが押されているかどうかを取得する。
   */
  public boolean isLookBackDownPressed()
  {
    return (state & (1 << KEY_LOOK_BACK_DOWN)) != 0;
  }


  /**
   * スキップボタンが押されているかどうかを取得する。
   */
  public boolean isSkipPressed()
  {
    return (state & (1 << KEY_SKIP)) != 0;
  }

}
