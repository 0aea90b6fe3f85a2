/*
 * Tests the script interpreter. One game covers arithmetic, aliases, jumps, subroutines,
 * conditions and the timer, checked through the variables. Single failing lines are played through
 * Emu.error, which returns the console output up to the error screen, and each is checked for its
 * message. ScenarioReader is also tested directly on a small Shift_JIS file.
 */
package net.lanbenex.epii.mscripter;

import static net.lanbenex.epii.mscripter.Emu.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import net.lanbenex.epii.mscripter.core.MScripter;
import net.lanbenex.epii.mscripter.core.ScenarioReader;

public class ScriptTest {

	@BeforeClass
	public static void startMIDlet() throws Exception {
		start(CONF);
		png("p.png", 4, 2, (x, y) -> 0xff0000);
	}

	@After
	public void backToTitle() throws Exception {
		toTitle();
	}

	/** Plays each line and looks for the message its error prints. */
	private static void assertErrors(String[][] cases) throws Exception {
		// Each case plays a new game and error returns to the title, so cases do not share state.
		for (String[] c : cases) {
			String out = error(c[0]);
			assertTrue(c[0] + "\n" + out, out.contains(c[1]));
		}
	}

	@Test
	public void variablesAndFlow() throws Exception {
		play("*define\nnumalias ten,10\nstralias greet,\"hi\"\ngame\n*start\n"
				+ "mov %0,ten\nadd %0,5\nsub %0,3\ninc %0\ndec %0\nmul %0,3\ndiv %0,5\nmod %0,4\n"
				+ "mov %1,7\nintlimit 1,0,5\nrnd %2,1\nrnd2 %3,4,4\ncmp %4,\"a\",\"b\"\nmov $0,greet\nadd $0,\"!\"\n"
				+ "goto *a\nmov %20,1\n*a\ngosub *s\n"
				+ "mov %6,0\n~\ninc %6\nif %6<3 jumpb\njumpf\nmov %20,1\n~\n"
				+ "if %0=3&%1=5 mov %7,1:gosub *s:mov %8,%5\nnotif %0>5 mov %9,4\nif %0>5 mov %20,1\n"
				+ "mov %10,0\ninc %10\nif %10<3 skip -1\nskip 2\nmov %20,1\n"
				+ "resettimer\nwaittimer 200\ngettimer %11\nおわり@\nend\n*s\ninc %5\nreturn\n");
		waitText("おわり");
		MScripter ms = engine();
		// %0 becomes 10, 15, 12, 13, 12, 36, 7 and finally 7 mod 4 = 3. intlimit caps %1 at 5, rnd
		// with 1 can give only 0, rnd2 4,4 gives 4 and cmp "a","b" gives -1. *s runs twice, so %5
		// is 2 and %8 copies it. The loop and the skip loop both end at 3, and every "mov %20,1"
		// is jumped over, so %20 stays 0.
		int[] expected = { 3, 5, 0, 4, -1, 2, 3, 1, 2, 4, 3 };
		for (int i = 0; i < expected.length; i++)
			assertEquals("%" + i, expected[i], ms.getNumberVariable(i));
		// The timer was reset before waittimer 200, so at least 200 has passed.
		assertTrue(ms.getNumberVariable(11) >= 200);
		assertEquals(0, ms.getNumberVariable(20));
		assertEquals("hi!", ms.getStringVariable(0));
	}

	@Test
	public void messagesGoToTheConsoleAndAnErrorEndsTheGame() throws Exception {
		String out = error("wave \"x.wav\"\nfoo\nnotice \"n1\"\nwarning \"w1\"\nerror \"e1\"\nmov %0,1");
		assertTrue(out, out.contains("Notice : wave : このコマンドには対応していません"));
		assertTrue(out, out.contains("Warning : Line 5 : 未知の命令です (foo)"));
		assertTrue(out, out.contains("Notice : notice : n1"));
		assertTrue(out, out.contains("Warning : warning : w1"));
		assertTrue(out, out.contains("Error : Line 8 : error \"e1\""));
		assertTrue(out, out.contains("Error : error : e1"));
		// Nothing after the error command runs, so the following mov never appears.
		assertFalse(out, out.contains("mov %0,1"));
	}

	@Test
	public void parserRejectsBadLines() throws Exception {
		String[][] cases = {
				{ "mov %0", "mov : 引数の数が間違っています" },
				{ "mov %0,x", "mov : 数字であるべきところが数字でないか、絶対値が大きすぎます" },
				{ "numalias x,yx\nmov %0,x", "mov : 数字であるべきところが数字でないか" },
				{ "mov a0,1", "mov : 変数の先頭は '%' または '$' で指定してください (a0)" },
				{ "bg #zz0000,1", "bg : 色指定が間違っています" },
				{ "goto a", "goto : ラベルの指定が間違っています (a)" },
				{ "goto *nowhere", "goto : *nowhere ラベルが見つかりません" },
				{ "return", "return : コールスタックが空です" },
				{ "div %0,0", "div : コマンドパース中に予期しない例外が発生しました : / by zero" },
				{ "if %0 goto *a", "if : 条件式が見つかりません" },
				{ "if %0<1", "if : 実行文が見つかりません" },
				{ "if %0=>1 goto *a", "if : 条件式が間違っています (=>)" },
				{ "mov %0,1", "シナリオファイルの終端に達しました" } };
		assertErrors(cases);
	}

	@Test
	public void effectSlotsAndImageStrings() throws Exception {
		String[][] cases = {
				{ "effect 1,2,100", "エフェクト番号は、2以上300以下でなければなりません" },
				{ "effect 2,2", "エフェクトにかける時間が指定されていません" },
				{ "effect 3,15,100", "マスク画像が指定されていません" },
				{ "print 5", "指定されたエフェクト番号は初期化されていません" },
				{ "lsp 1,\":x;p.png\",0,0", "透過形式が間違っています" },
				{ "lsp 1,\":a;\",0,0", "画像ファイルを指定してください" },
				{ "lsp 1,\":a\",0,0", "';' が見つかりません" },
				{ "lsp 1,\":a/2,100;p.png\",0,0", "3つ以上の数値を指定してください" },
				{ "lsp 1,\":a/0,100,0;p.png\",0,0", "セル数は1以上でなければなりません" },
				{ "lsp 1,\":a/2,<100,200,0;p.png\",0,0", "'>' が見つからないか、不正な位置にあります" },
				{ "lsp 1,\":a/2,<100,0;p.png\",0,0", "1コマの時間をセル数と同じだけ指定してください" },
				{ "lsp 1,\":a/2,100,5;p.png\",0,0", "ループ形式は0以上3以下の数字を指定してください" },
				{ "lsp 1,\":a/2,-1,0;p.png\",0,0", "時間は正数でなければなりません" },
				{ "lsp 1,\"none.png\",0,0", "ファイルの読み込みに失敗しました (none.png)" } };
		assertErrors(cases);
	}

	@Test
	public void scenarioReaderCutsCommentsAndJoinsLines() throws Exception {
		// readLine(false) returns every line as it is. readLine() skips comments, blank lines and
		// labels, trims the line, cuts a trailing comment outside quotes and joins a line that
		// ends in a comma with the next.
		write("sr.txt", ";mode320\n; comment\n\n*label\n  mov $0,\"a;b\" ;note\nselect \"x\",*a,\n   \"y\",*b\n".getBytes("SJIS"));
		ScenarioReader r = new ScenarioReader("/sr.txt");
		assertEquals(";mode320", r.readLine(false));
		assertEquals("mov $0,\"a;b\"", r.readLine());
		assertEquals("select \"x\",*a,\"y\",*b", r.readLine());
		assertNull(r.readLine());
		assertTrue(r.gotoLabel("label"));
		// After gotoLabel, the line number is 5, the line that follows *label.
		assertEquals(5, r.getLineNumber());
		assertTrue(r.gotoLine(2));
		assertEquals("; comment", r.readLine(false));
		assertFalse(r.gotoLabel("none"));
	}
}
