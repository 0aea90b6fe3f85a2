/*
 * Wraps a full-screen GameCanvas with a numbered command menu. Each flushGraphics draws a menu tab
 * in the bottom-left corner into the off-screen buffer. While command mode is on, it also draws
 * centred boxes listing the command groups and then one group's commands. keyPressed is final: in
 * game mode SOFT1 turns command mode on and other keys go to keyPressedEx. In command mode, digit
 * keys pick a group and then a command, which goes to the CommandListener before game mode
 * returns. Subclasses see keys only through the three *Ex hooks.
 */
package net.lanbenex.epii.mscripter;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * GameCanvas の拡張です。<BR>
 * ソフトキー1で開くコマンドメニューを持ち、flushGraphics の際にメニューを描画します。
 */
class GameCanvasEx extends GameCanvas {

	// 個別イベント処理 (上書き可能)
	protected void keyPressedEx(int keyCode) {
	}

	protected void keyReleasedEx(int keyCode) {
	}

	protected void keyRepeatedEx(int keyCode) {
	}

	// コマンド
	private class CommandGroup {
		private String groupName;
		private Vector mems = new Vector();

		CommandGroup(final String gname) {
			groupName = gname;
		}

		// 属性値ゲッターセッター
		void setGroupName(final String gname) {
			groupName = gname;
		}

		/**
		 * A group holding exactly one command is listed under that command's label instead of its
		 * group name.
		 */
		String getGroupName() {
			if (mems.size() == 1)
				return ((Command) mems.elementAt(0)).getLabel();
			return groupName;
		}

		int size() {
			return mems.size();
		}

		void setMember(final Command cmd) {
			mems.addElement(cmd);
		}

		void removeMember(final Command cmd) {
			mems.removeElement(cmd);
		}

		Command getMember(final int index) {
			return (Command) mems.elementAt(index);
		}

		Enumeration getMembers() {
			return mems.elements();
		}
	}

	// 定数
	public static final int KEY_FIRE = -5;
	/**
	 * keyPressed compares incoming key codes with KEY_SOFT1 and KEY_CLR.
	 */
	public static final int KEY_SOFT1 = -6;
	public static final int KEY_SOFT2 = -7;
	public static final int KEY_CLR = -8;

	/**
	 * These colours and the label are public statics read on every paint, so a change shows at the
	 * next flushGraphics.
	 */
	public static int MENU_BACKGROUND_COLOR = 0x00ffffff;
	public static int MENU_BORDER_COLOR = 0x00666666;
	public static int MENU_FONT_COLOR = 0x00000000;
	public static String MENU_STRING = "メニュー";

	private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static final int fontHeight = font.getHeight();

	// CommandListener
	private CommandListener cmdListener;
	// コマンドグループ
	private CommandGroup[] cmdGroups;
	// 現在選択中のコマンドグループ
	private int cmdSelect;

	// 描画用の Graphics
	private Graphics screenGraphics;

	// モード
	private static final int MODE_GAME = 1;
	private static final int MODE_COMMAND = 2;
	/**
	 * MODE_GAME sends keys to the *Ex hooks. MODE_COMMAND uses keys for the menu and turns on the
	 * selection boxes in paint. Within command mode, cmdSelect 0 means the group list is shown,
	 * and 1..9 means that group's commands are shown.
	 */
	private int mode;

	public GameCanvasEx(final boolean suppressKeyEvents) {
		super(suppressKeyEvents);
		cmdListener = null;
		// There are ten groups, 0 to 9. addCommand without a group puts the command in group 0,
		// and paint lists only groups 1 to 9.
		cmdGroups = new CommandGroup[10];
		cmdSelect = 0;
		// Full-screen mode is set first, since it may give the canvas a new off-screen buffer.
		setFullScreenMode(true);
		screenGraphics = super.getGraphics();
		mode = MODE_GAME;
		for (int i = 0; i < 10; i++)
			cmdGroups[i] = new CommandGroup("グループ " + i);
	}

	public int getWidth() {
		return super.getWidth();
	}

	public int getHeight() {
		return super.getHeight();
	}

	private void paint() {
		paint(screenGraphics);
	}

	/**
	 * メニュー表示と、コマンドモード時のコマンド選択画面を描画します。
	 */
	public void paint(final Graphics g) {
		// The host repaints the screen through here: it gets the off-screen buffer as it is.
		if (g != screenGraphics) {
			super.paint(g);
			return;
		}

		final int width = getWidth();
		final int height = getHeight();

		{	// 画面左下のメニュー表示
			// The tab is a third of the width, with its right end tapered. With width 240 and a
			// font height of 20, mW is 80: the rectangle spans x 0..60, the triangle runs from 60
			// to 80, and the text is centred at x 30.
			final int mW = width / 3;
			final int fH = fontHeight;

			g.setColor(MENU_BACKGROUND_COLOR);
			// 四角描画
			g.fillRect(
				0, height - fH + 1,
				mW - fH, fH - 1);
			// 右端の三角形
			g.fillTriangle(
				mW - fH, height - fH, // <- 四角描画部と同じ点
				mW - fH, height,
				mW, height);
			// 文字描画
			g.setColor(MENU_FONT_COLOR);
			g.drawString(MENU_STRING,
				(mW - fH) / 2, height,
				Graphics.BOTTOM | Graphics.HCENTER);
		}

		if (mode != MODE_COMMAND)
			return;

		// コマンドグループ選択画面
		final Vector v = new Vector();
		// Each label keeps its own group number, so the digit typed matches even when lower groups
		// are empty. For example, if only groups 2 and 5 have commands, the labels start with 2
		// and 5.
		for (int i = 1; i < 10; i++)
			if (cmdGroups[i].size() >= 1)
				v.addElement((i) + ", " + cmdGroups[i].getGroupName());
		final String[] gnames = new String[v.size()];
		final Enumeration e = v.elements();
		int n = 0;
		while (e.hasMoreElements()) {
			gnames[n++] = (String) e.nextElement();
		}
		paintMenu(g, gnames);

		// Once a group is chosen, its commands are drawn in a second box on top of the group box
		// and numbered from 1.
		if (cmdSelect < 1)
			return;

		// コマンド選択画面
		final String[] cnames = new String[cmdGroups[cmdSelect].size()];
		final Enumeration c = cmdGroups[cmdSelect].getMembers();
		n = 0;
		while (c.hasMoreElements()) {
			cnames[n] = (n + 1) + ", " + ((Command) c.nextElement()).getLabel();
			n++;
		}
		paintMenu(g, cnames);
	}

	// 画面中央に枠付きの項目一覧を描画する
	private void paintMenu(final Graphics g, final String[] labels) {
		// 背景を塗り、枠線を描いてから、文字を描画する。

		// マージン(相対値)
		final float mY = 0.5f;
		final float mX = 1.0f;

		// 一項目あたりの高さ
		final int y = (int) ((1.0f + mY) * fontHeight);
		// 左右の余白
		final int mx = (int) (font.charWidth('a') * mX);

		final int deviceWidth = getWidth();
		final int deviceHeight = getHeight();

		// 必要な描画範囲計算
		int width = 0;
		int height = 0;
		for (int i = 0; i < labels.length; i++) {
			width = Math.max(width, font.stringWidth(labels[i]));
			height += y;
		}
		width	+= 2 * mx;
		// The box is as wide as the widest label plus one 'a' width on each side, at 1.5 font
		// heights per item, and centred on the screen. With a font height of 20 and 3 labels, the
		// box is 90 high. With no labels, the height is 0.
		final int x = (deviceWidth - width) / 2;
		int dy = (deviceHeight - height) / 2;

		// 枠線
		g.setColor(MENU_BORDER_COLOR);
		g.drawRect(x, dy, width, height);

		// 背景
		g.setColor(MENU_BACKGROUND_COLOR);
		g.fillRect(x + 1, dy + 1, width - 1, height - 1);

		// 文字色
		g.setColor(MENU_FONT_COLOR);

		// 文字
		for (int i = 0; i < labels.length; i++) {
			// 線から一文字分マージンをとる
			final int tx = x + mx;
			// Centres each label in its row: with a row of 30 and a font height of 20, the first
			// label starts at dy + 15 - 10 = dy + 5.
			final int ty = dy + (int) ((i + 0.5) * y) - fontHeight / 2;
			g.drawString(labels[i], tx, ty, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * 画面全体を描画します。<BR>
	 * Canvas でいえば repaint という動作に値します。
	 */
	public void flushGraphics() {
		flushGraphics(0, 0, getWidth(), getHeight());
	}

	/**
	 * 画面の一部を描画します。<BR>
	 * Canvas でいえば repaint という動作に値します。
	 */
	public void flushGraphics(final int x, final int y, final int width, final int height) {
		// クリップを退避し、指定範囲にメニューを描画
		final int clipX = screenGraphics.getClipX();
		// The overlay is drawn into the same off-screen buffer the game draws into, limited to the
		// flushed region. It replaces those pixels until the game redraws them.
		final int clipY = screenGraphics.getClipY();
		final int clipW = screenGraphics.getClipWidth();
		final int clipH = screenGraphics.getClipHeight();
		screenGraphics.setClip(x, y, width, height);
		paint();
		// クリップを戻す
		screenGraphics.setClip(clipX, clipY, clipW, clipH);
		// 変更を転送
		super.flushGraphics(x, y, width, height);
	}

	/**
	 * 描画用の Graphics を返します。
	 */
	protected Graphics getGraphics() {
		// Returns the single Graphics kept since construction. A caller's clip change stays in
		// effect between calls, which is why flushGraphics restores the clip around the overlay.
		return screenGraphics;
	}

	/**
	 * キーステートを返します。
	 */
	public int getKeyStates() {
		return super.getKeyStates();
	}

	public void setCommandListener(final CommandListener l) {
		cmdListener = l;
	}

	public void addCommand(final int group, final Command cmd) {
		if (group < 0 || group > 9)
			throw new IllegalArgumentException();
		// Group numbers outside 0 to 9 are rejected before the array is indexed.
		cmdGroups[group].setMember(cmd);
	}

	public void addCommand(final Command cmd) {
		addCommand(0, cmd);
	}

	public void removeCommand(final Command cmd) {
		// The command is removed from every group, so one that was added to several groups
		// disappears from all of them.
		for (int i = 0; i < 10; i++) {
			cmdGroups[i].removeMember(cmd);
		}
	}

	public void setCommandGroupName(final int group, final String gname) {
		// There is no range check: a group outside 0 to 9 raises ArrayIndexOutOfBoundsException.
		cmdGroups[group].setGroupName(gname);
	}

	protected final void keyPressed(final int keyCode) {
		// Mode changes here do not redraw anything. The menu appears or vanishes at the next
		// flushGraphics.
		if (mode == MODE_GAME) {
			if (keyCode == KEY_SOFT1) {
				mode = MODE_COMMAND;
				cmdSelect = 0;
				return;
			}
			keyPressedEx(keyCode);
			return;
		}
		// MODE_COMMAND 以下はメニュー操作
		switch (keyCode) {
			case KEY_SOFT1:
				mode = MODE_GAME;
				break;
			case KEY_CLR:
				if (cmdSelect < 1)
					mode = MODE_GAME;
				else
					cmdSelect = 0;
				break;
			default:
				// Key codes for the digit keys equal their character codes. Key 0 and all other
				// keys are ignored in command mode.
				if ('1' <= keyCode && keyCode <= '9') {
					final int n = keyCode - '0';
					if (cmdSelect < 1)
						groupSelect(n);
					else
						commandSelect(n);
				}
				break;
		}
	}

	private void groupSelect(final int n) {
		final int size = cmdGroups[n].size();
		// Choosing an empty group does nothing and leaves the group list shown.
		if (size < 1)
			return;
		cmdSelect = n;
		// グループ内に単一のコマンドしかない場合そのコマンドを自動選択する
		if (size == 1)
			commandSelect(1);
	}

	private void commandSelect(final int n) {
		// 存在しない番号は無視する
		if (n > cmdGroups[cmdSelect].size())
			return;
		// n is 1-based. setCommandListener must have been called first, otherwise this line throws
		// NullPointerException.
		final Command cmd = cmdGroups[cmdSelect].getMember(n - 1);
		cmdListener.commandAction(cmd, this);
		// cmdSelect is left as it is; it is reset to 0 the next time SOFT1 opens the menu.
		mode = MODE_GAME;
	}

	protected final void keyReleased(final int keyCode) {
		// Releases and repeats that occur in command mode are dropped.
		if (mode == MODE_GAME) {
			keyReleasedEx(keyCode);
			return;
		}
	}

	protected final void keyRepeated(final int keyCode) {
		if (mode == MODE_GAME) {
			keyRepeatedEx(keyCode);
			return;
		}
	}
}
