/*
 * Reads a scenario resource line by line and moves to a line number or a label by reopening the
 * resource and reading forward. readLine(true) skips blank, ';' and '*' lines. It also strips
 * trailing comments outside double quotes and joins lines that end with a comma. gotoLine and
 * gotoLabel read raw lines through nextLine and track position with getLineNumber from the current
 * reader.
 */
package net.lanbenex.epii.mscripter.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import net.lanbenex.epii.mscripter.BufferedLineReader;
import net.lanbenex.epii.mscripter.MScripterConfig;
import net.lanbenex.epii.mscripter.NoSuchFileException;

/**
 * MScripterと同じディレクトリにある指定されたスクリプト・ファイルを操作するクラス。
 */
public class ScenarioReader {
	
	private String scenarioPath;
	
	private BufferedLineReader reader;
	
	
	/**
	 * MScripterと同じディレクトリのシナリオファイルを読み込みます。
	 */
	public ScenarioReader(String filename) throws NoSuchFileException, UnsupportedEncodingException {
		this.scenarioPath = filename;
		
		// 入力ストリームを開く
		InputStream is = this.getClass().getResourceAsStream(filename);
		if (is == null) {
			throw new NoSuchFileException("シナリオファイルが存在しません");
		}
		reader = new BufferedLineReader(new InputStreamReader(is, MScripterConfig.IO_ENCODING));
	}
	
	
	/**
	 * ファイルの先頭から読み直します。
	 */
	public void gotoFirstLine() {
		// Reopens the resource instead of rewinding the stream. Any failure is only printed, so
		// callers get no signal.
		try {
			reader.close();
			InputStream is = this.getClass().getResourceAsStream(scenarioPath);
			reader = new BufferedLineReader(new InputStreamReader(is, MScripterConfig.IO_ENCODING));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 指定された行まで移動します。
	 */
	public boolean gotoLine(int line) {
		
		// 現在より前の行を読むときは、最初の行から読み直し
		if (getLineNumber() > line) {
			gotoFirstLine();
		}
		
		// 指定行を読むまで続ける
		while (getLineNumber() != line) {
			if (readLine(false) == null) {
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * スクリプトファイルから１行を読み込み、その内容を返します。
	 * @param  comment  行末コメントの自動除去をするならtrueを
	 */
	public String readLine(boolean comment) {
		String trim, line;
		
		// 行末コメントの自動除去をしないとき
		if (! comment) {
			line = nextLine();
			return (line == null) ? null : line.trim();
		}
		
		// コメント行のときは次の行があれば読み込み
		for (;;) {
			trim = nextLine();
			if (trim == null) {
				return    null;
			}
			trim = trim.trim();
			if (trim.length() > 0
			 && (trim.charAt(0) != ';')
			 && (trim.charAt(0) != '*')) {
				break;
			}
		}
		
		// 行末のコメントを除去
		line = chopComment(trim);
		
		// 行末がカンマ区切りの時は次の行を読んで連結する
		if (line.charAt(line.length() - 1) == ',') {
			String buf = readLine(true);
			if (buf == null) {
				return    null;
			}
			line = line + buf;
		}
		
		return line;
	}
	/**
	 * scenarioReader.readLine()は、scenarioReader.readLine(true)と同義です。
	 */
	public String readLine() {
		return readLine(true);
	}
	
	/**
	 * Cuts at the first ';' outside double quotes, so say "a;b" ; note becomes say "a;b".
	 */
	private String chopComment(String trim) {
		boolean dq = false;
		int i = 0;
		while (i < trim.length()) {
			char c = trim.charAt(i);
			if (c == '\"') {
				dq = !dq;
			} else if (c == ';' && !dq) {
				break;
			}
			i++;
		}
		return trim.substring(0, i).trim();
	}
	
	private String nextLine() {
		try {
			return reader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * 元のスクリプトファイルの行数を返します
	 */
	public int getLineNumber() {
		return reader.getLineNumber();
	}
	
	public boolean gotoLabel(String label) {
		// Always rescans from the start. A label line is '*' followed by the name, matched exactly
		// after trimming, so '* start' matches 'start'. On success the reader stands just after
		// the label line.
		gotoFirstLine();
		String str = "";
		String buf;
		
		for (;;) {
			// 読み込み・行末ごみ除去
			if ((buf = nextLine()) == null) {
				return    false;
			}
			str = buf.trim();
			
			if (str.length() <= 0) {
				continue;
			}
			// ラベル行以外は無視
			if (str.charAt(0) != '*') {
				continue;
			}
			
			// ラベル名が合えば見つかったとして返す
			if (str.substring(1).trim().compareTo(label) == 0) {
				return    true;
			}
		}
		
	}
}
