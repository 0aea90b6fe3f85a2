/*
 * Interprets a line-based scenario script read through a ScenarioReader: parse reads lines until
 * one returns false, sending text lines to the text window and lines that start with a lowercase
 * letter to a command chosen by name. Each command changes the scripter's layers or variables, or
 * moves the reader, and returns true to keep reading or false to pause until parse is called
 * again. The reader position, call stack, last tilde line and pending timer wait are shared across
 * calls. save stores the reader position, call stack and tilde line; load restores them and
 * replays the define section until the game command jumps back to the saved line.
 */
package net.lanbenex.epii.mscripter.core;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

import net.lanbenex.epii.mscripter.MScripterTimer;
import net.lanbenex.epii.mscripter.MScripterUtil;
import net.lanbenex.epii.mscripter.core.layer.BackgroundLayer;
import net.lanbenex.epii.mscripter.core.layer.EffectLayer;
import net.lanbenex.epii.mscripter.core.layer.TachieLayer;
import net.lanbenex.epii.mscripter.core.layer.TextWindowLayer;
import net.lanbenex.epii.mscripter.core.layer.TextWindowOverFlowException;
import net.lanbenex.epii.mscripter.message.DebugMessage;

public class Parser{
// エラーメッセージ
	private static final String MSG_IACE = "引数の数が間違っています";
	private static final String MSG_NFE = "数字であるべきところが数字でないか、絶対値が大きすぎます";
	private static final String MSG_CFE = "色指定が間違っています";
// 対応していない命令
	private static final String[] UNSUPPORTED_COMMANDS = new String[]{
		"lookbackbutton", "savename", "filelog", "soundpressplgin",
		"cdfadeout", "spi", "arc",
		"defaultfont", "menuselectcolor",
		"lookbackvoice", "clickvoice", "selectvoice", "menuselectvoice",
		"globalon", "rlookback", "roff", "rmenu", "menusetwindow", "killmenu",
		"mousecursor",
		"autoclick",
		"quakex", "quakey",
		"menu_full", "menu_window", "monocro", "nega",
		"tal", "play", "playonce", "stop", "wave", "waveloop", "wavestop",
		"playstop", "mp3", "mp3loop", "avi",
		"savenumber",
		"rmode",
		"systemcall", "lookbackflush", "inputstr", "getreg", "getini",
	};
// 実装クラス
	private MScripter scripter;
	/**
	 * Cached once in the constructor; parseLine and commandGoto use it, while most commands fetch
	 * the layer from the scripter again.
	 */
	private TextWindowLayer textWindow;
	/**
	 * Filled by stralias and numalias; split results and non-numeric parseInt tokens are looked up
	 * here.
	 */
	private Alias alias = new Alias();
// シナリオファイルリーダ
	private ScenarioReader reader;
// コマンド実行中の行とコマンド
	private int jumpOnGame = -1;
	/**
	 * currentLine is the raw line last read, cmd and argRow the name and unsplit argument text of
	 * the command now running; makeMessage and eval read them, and eval overwrites argRow.
	 */
	private String currentLine = "";
	private String cmd = "Unknown";
	private String argRow = "";
// コールスタック
	private Stack callStack = new Stack();
// タイマー
	private MScripterTimer timer = new MScripterTimer();
	/**
	 * A negative value means no wait is pending; waittimer stores a millisecond count here and
	 * parse holds off until the timer reports it elapsed.
	 */
	private int timerWait = -1;
	/**
	 * Reader position recorded by readLine right after a "~" line; stays -1 until one has been
	 * read, which makes jumpb fail.
	 */
	private int tildeLine = -1;
// 実行した行数の表示
	private int parsedLines = 1;
	/**
	 * Counts every readLine call, including lines skipped by jumpf and lines read again after
	 * jumps; parsedLines is the same count reset at the start of each parse call.
	 */
	private int parsedLinesTotal = 0;
	
	/**
	 * Leaves the reader at the *define label, so the first parse call runs the definition section;
	 * if the label is missing, the error is logged and the reader is not moved.
	 */
	public Parser(MScripter ms, ScenarioReader rd){
		scripter = ms;
		textWindow = scripter.getTextWindowLayer();
		reader = rd;
		if(!gotoLabel("define")){
			scripter.print("*define ラベルが見つかりません", DebugMessage.ERROR);
			return;
		}
	}
	
// 同期
	public void sync(){
		// Forwards to the shared timer that resettimer, waittimer, gettimer and the wait check in
		// parse all read.
		timer.count();
	}
	
// 保存
	public void save() throws RecordStoreException{
		// Everything is stored as strings under fixed keys: "lineNumber", "tildeLine" and
		// "callStack0", "callStack1" and so on, where index 0 is the bottom of the stack, so load
		// can push them back in the same order.
		Hashtable atts = new Hashtable();
// 行番号
		atts.put("lineNumber", Integer.toString(reader.getLineNumber()));
// コールスタック
		for(int i = 0; i < callStack.size(); i++){
			atts.put("callStack" + i, callStack.elementAt(i).toString());
		}
// チルダ
		atts.put("tildeLine", Integer.toString(tildeLine));
		// A RecordStoreException from the store is passed on to the caller.
		MScripterUtil.saveRecordStore("parser", atts);
	}
	
	public void load(){
		// A null result means nothing was saved, so the parser keeps its current state.
		Hashtable atts = MScripterUtil.loadRecordStore("parser");
		if(atts == null){
			return;
		}
		try{
// 行番号
			jumpOnGame = Integer.parseInt((String)atts.get("lineNumber"));
// コールスタック
			callStack = new Stack();
			// Reads consecutive keys until the first missing index. Example: callStack0=120 and
			// callStack1=340 push 120 then 340, so the next return goes back to 340 first.
			for(int i = 0;; i++){
				Object push = atts.get("callStack" + i);
				if(push == null){
					break;
				}
				// A malformed entry throws NumberFormatException, which the catch below reports.
				callStack.push(new Integer((String)push));
			}
// チルダ
			tildeLine = Integer.parseInt((String)atts.get("tildeLine"));
// 一度定義セクションを終了する
			gotoLabel("define");
			// Each parse call runs the define section until a command returns false. The loop ends
			// only once commandGame has seen the saved line, jumped to it and set jumpOnGame back
			// to -1.
			while(jumpOnGame >= 0){
				parse();
			}
		}catch(Exception e){
			// A missing "lineNumber" or "tildeLine" key makes Integer.parseInt throw here; fields
			// assigned before the failure keep their new values.
			e.printStackTrace();
		}
	}
		
// 指定のラベルに飛ぶ
	public boolean gotoLabel(String label){
		// Label names come without the leading '*', which commandGoto strips before calling this.
		return reader.gotoLabel(label);
	}
// 直前にある ~ 行に飛ぶ
	private boolean gotoBeforeTilde(){
		// No "~" line has been read yet.
		if(tildeLine < 0){
			return false;
		}
		// Goes back by tildeLine minus one, the same one-line offset that commandSkip applies to
		// the current position.
		return reader.gotoLine(tildeLine - 1);
	}
// 直後にある ~ 行まで読み捨てる
	private boolean gotoAfterTilde(){
		// Reads and drops lines through readLine, so the "~" line that ends the search also
		// updates tildeLine and the line counters; returns false at the end of the file.
		while(true){
			String line = readLine();
			if(line == null){
				return false;
			}
			// Only a line that is exactly "~", with no surrounding spaces, stops the search.
			if(line.compareTo("~") == 0){
				break;
			}
		}
		return true;
	}
	
	/**
	 * Every scenario read goes through here so that the counters and tildeLine stay in step with
	 * the reader.
	 */
	private String readLine(){
		parsedLines++;
		parsedLinesTotal++;
		String r = reader.readLine();
		// The position is taken after the read, so tildeLine holds the reader position just past
		// the "~" line.
		if(r != null && r.compareTo("~") == 0){
			tildeLine = getLineNumber();
		}
		return r;
	}
	
	public int getLineNumber(){
		return reader.getLineNumber();
	}
	
	/**
	 * Returns the running total over all parse calls, not the per-call count shown in the log.
	 */
	public int getParsedLine(){
		return parsedLinesTotal;
	}
	
// 停止するまで行をパースする
	public void parse(){
		// While a waittimer delay is pending, each call returns at once without reading; the first
		// call after the delay clears the wait and goes on.
		if(timerWait >= 0){
			if(!timer.isElapsedMillis(timerWait)){
				return;
			}
			timerWait = -1;
		}
		scripter.print(
			"Line : " + getLineNumber() + " : パースを開始します");
		// Reset to 1 while readLine also increments it, so the logged count is approximate, which
		// the message itself says.
		parsedLines = 1;
		try{
			// Every true from parseLine continues; the first false ends this call and leaves the
			// reader on the next line for the following call.
			while(parseLine()){
			}
			scripter.print(
				"Line : " + getLineNumber() + " : 約" + parsedLines + "行パースしました");
		}catch(Exception e){
			// Only exceptions not handled inside parseCommand reach this point, such as those
			// raised while reading or adding text; they end this call and are reported against the
			// previous line number.
			e.printStackTrace();
			scripter.print("Line " + (getLineNumber() - 1)
				+ " : 予期しないエラーが発生しました "
				+ " :\n" + e.toString(),
				DebugMessage.ERROR);
		}
	}
	
// 1行読み込んで実行する
	private boolean parseLine(){
		// At the end of the file an error is logged and parsing stops.
		String line = readLine();
		if(line == null){
			scripter.print("シナリオファイルの終端に達しました", DebugMessage.ERROR);
			return false;
		}
		currentLine = line;
		// A "~" line is only a position marker (readLine has already recorded it), so parsing
		// continues at once.
		if(line.compareTo("~") == 0){
			return true;
		}
		char c = line.charAt(0);
		// Only a lowercase ASCII letter marks a command; lines starting with uppercase letters,
		// digits or any other character are passed to the text window as text.
		if('a' <= c && c <= 'z'){
			return parseCommand(line);
		}
		// A true result from addText ends this parse call; false goes on to the next line.
		if(textWindow.addText(line)){
			return false;
		}
		return true;
	}
	
// 行をパースして実行する
	private boolean parseCommand(String line){
		// Callers pass lines that start with a letter, so trimming removes only trailing space
		// here but leading space in exec pieces.
		line = line.trim();
// コマンドと引数に分割
		int i = 1;
		while(i < line.length()){
			char c = line.charAt(i);
			if(c == ' ' || '\t' == c){
				break;
			}
			i++;
		}
		cmd = line.substring(0, i);
		argRow = line.substring(i).trim();
		String[] args;
		// With no argument text, split is skipped and commands see an empty array.
		if(argRow.length() <= 0){
			args = new String[0];
		}else{
			args = alias.resolve(split(argRow));
		}
		// Each failure is logged through errorOut with the matching message and returns false, so
		// parsing pauses. These exception types leave the command methods without being declared,
		// so they are unchecked.
		try{
			return callCommand(cmd, args);
		}catch(NumberFormatException e){
			errorOut(MSG_NFE + " ("  + e.getMessage() + ")");
			return false;
		}catch(IllegalArgumentCountException e){
			errorOut(MSG_IACE);
			return false;
		}catch(ColorFormatException e){
			errorOut(MSG_CFE);
			return false;
		}catch(ParseException e){
			errorOut("ParseException : " + e.getMessage());
			return false;
		}catch(Exception e){
			errorOut("コマンドパース中に予期しない例外が発生しました : " + e.getMessage());
			return false;
		}
	}
	
// コマンドを実行する
	private boolean callCommand(String cmd, String[] args)
	throws NumberFormatException,
		IllegalArgumentCountException{
// 対応していないコマンドの場合の即返却
		for(int i = 0; i < UNSUPPORTED_COMMANDS.length; i++){
			// Checked before dispatch, so a listed name never reaches the handlers below; each one
			// logs a notice and returns true, so the script carries on.
			if(cmd.compareTo(UNSUPPORTED_COMMANDS[i]) == 0){
				return commandUnsupported(args);
			}
		}
// 基本コマンドの実行
		if(cmd.compareTo("lookbackcolor") == 0){
			return commandLookBackColor(args);
		}
		if(cmd.compareTo("clickstr") == 0){
			return commandClickStr(args);
		}
		if(cmd.compareTo("versionstr") == 0){
			return commandVersionStr(args);
		}
		if(cmd.compareTo("effectblank") == 0){
			return commandEffectBlank(args);
		}
		if(cmd.compareTo("effect") == 0){
			return commandEffect(args);
		}
		if(cmd.compareTo("transmode") == 0){
			return commandTransMode(args);
		}
		if(cmd.compareTo("stralias") == 0){
			return commandAlias(args);
		}
		if(cmd.compareTo("numalias") == 0){
			return commandAlias(args);
		}
		if(cmd.compareTo("selectcolor") == 0){
			return commandSelectColor(args);
		}
		if(cmd.compareTo("defaultspeed") == 0){
			return commandDefaultSpeed(args);
		}
		if(cmd.compareTo("caption") == 0){
			return commandCaption(args);
		}
		if(cmd.compareTo("setwindow") == 0){
			return commandSetWindow(args);
		}
		if(cmd.compareTo("br") == 0){
			return commandBR(args);
		}
		if(cmd.compareTo("erasetextwindow") == 0){
			return commandEraseTextWindow(args);
		}
		if(cmd.compareTo("textoff") == 0){
			return commandTextOff(args);
		}
		if(cmd.compareTo("texton") == 0){
			return commandTextOn(args);
		}
		if(cmd.compareTo("textclear") == 0){
			return commandTextClear(args);
		}
		if(cmd.compareTo("bg") == 0){
			return commandBG(args);
		}
		if(cmd.compareTo("ld") == 0){
			return commandLD(args);
		}
		if(cmd.compareTo("cl") == 0){
			return commandCL(args);
		}
		if(cmd.compareTo("print") == 0){
			return commandPrint(args);
		}
		if(cmd.compareTo("lsp") == 0){
			return commandLsp(args);
		}
		if(cmd.compareTo("lsph") == 0){
			return commandLsph(args);
		}
		if(cmd.compareTo("csp") == 0){
			return commandCsp(args);
		}
		if(cmd.compareTo("vsp") == 0){
			return commandVsp(args);
		}
		if(cmd.compareTo("msp") == 0){
			return commandMsp(args);
		}
		if(cmd.compareTo("intlimit") == 0){
			return commandIntLimit(args);
		}
		if(cmd.compareTo("game") == 0){
			return commandGame(args);
		}
		if(cmd.compareTo("select") == 0){
			return commandSelect(args);
		}
		if(cmd.compareTo("selgosub") == 0){
			return commandSelGoSub(args);
		}
		if(cmd.compareTo("selnum") == 0){
			return commandSelNum(args);
		}
		if(cmd.compareTo("resettimer") == 0){
			return commandResetTimer(args);
		}
		if(cmd.compareTo("waittimer") == 0){
			return commandWaitTimer(args);
		}
		if(cmd.compareTo("gettimer") == 0){
			return commandGetTimer(args);
		}
		if(cmd.compareTo("click") == 0){
			return commandClick(args);
		}
		if(cmd.compareTo("delay") == 0){
			return commandDelay(args);
		}
		if(cmd.compareTo("wait") == 0){
			return commandWait(args);
		}
		if(cmd.compareTo("textspeed") == 0){
			return commandTextSpeed(args);
		}
		if(cmd.compareTo("btndef") == 0){
			return commandBtnDef(args);
		}
		if(cmd.compareTo("btn") == 0){
			return commandBtn(args);
		}
		if(cmd.compareTo("btnwait") == 0){
			return commandBtnWait(args);
		}
		if(cmd.compareTo("btnwait2") == 0){
			return commandBtnWait2(args);
		}
		if(cmd.compareTo("end") == 0){
			return commandEnd(args);
		}
		if(cmd.compareTo("mov") == 0){
			return commandMov(args);
		}
		if(cmd.compareTo("rnd") == 0){
			return commandRnd(args);
		}
		if(cmd.compareTo("rnd2") == 0){
			return commandRnd2(args);
		}
		if(cmd.compareTo("add") == 0){
			return commandAdd(args);
		}
		if(cmd.compareTo("sub") == 0){
			return commandSub(args);
		}
		if(cmd.compareTo("inc") == 0){
			return commandInc(args);
		}
		if(cmd.compareTo("dec") == 0){
			return commandDec(args);
		}
		if(cmd.compareTo("mul") == 0){
			return commandMul(args);
		}
		if(cmd.compareTo("div") == 0){
			return commandDiv(args);
		}
		if(cmd.compareTo("mod") == 0){
			return commandMod(args);
		}
		if(cmd.compareTo("goto") == 0){
			return commandGoto(args);
		}
		if(cmd.compareTo("skip") == 0){
			return commandSkip(args);
		}
		if(cmd.compareTo("gosub") == 0){
			return commandGoSub(args);
		}
		if(cmd.compareTo("return") == 0){
			return commandReturn(args);
		}
		if(cmd.compareTo("cmp") == 0){
			return commandCmp(args);
		}
		if(cmd.compareTo("if") == 0){
			return commandIf(args);
		}
		if(cmd.compareTo("notif") == 0){
			return commandNotIf(args);
		}
		if(cmd.compareTo("csel") == 0){
			return commandSelect(args);
		}
		if(cmd.compareTo("jumpb") == 0){
			return commandJumpB(args);
		}
		if(cmd.compareTo("jumpf") == 0){
			return commandJumpF(args);
		}
		if(cmd.compareTo("spbtn") == 0){
			return commandSpBtn(args);
		}
		if(cmd.compareTo("cellcheckspbtn") == 0){
			return commandSpBtn(args);
		}
		if(cmd.compareTo("savegame") == 0){
			return commandSaveGame(args);
		}
		if(cmd.compareTo("loadgame") == 0){
			return commandLoadGame(args);
		}
		if(cmd.compareTo("notice") == 0){
			return commandNotice(args);
		}
		if(cmd.compareTo("warning") == 0){
			return commandWarning(args);
		}
		if(cmd.compareTo("error") == 0){
			return commandError(args);
		}
// 未知のコマンドの場合
		scripter.print("Line " + (getLineNumber() - 1)
			+ " : 未知の命令です (" + cmd + ")",
			DebugMessage.WARNING);
		return false;
	}
	
// 引数を split する
	private String[] split(String row){
		// Splits comma-separated arguments; double quotes group text that contains commas, and the
		// quote characters are not kept. Example: "\"a,b\", 3" gives ["a,b", "3"], and ",a" gives
		// ["", "a"].
		Vector args = new Vector();
		StringBuffer buf = new StringBuffer();
		boolean inQuote = false;
		for(int i = 0; i < row.length(); i++){
			char c = row.charAt(i);
			if(c == '\"'){
				if(inQuote){
					args.addElement(buf.toString());
					// After a closing quote, i moves to the next comma, so any text between the
					// quote and the comma is dropped.
					for(;i < row.length(); i++){
						if(row.charAt(i) == ','){
							break;
						}
					}
					inQuote=false;
				}else{
					inQuote = true;
				}
				// The buffer is reset at both opening and closing quotes, so text just before an
				// opening quote is dropped.
				buf = new StringBuffer();
			}else{
				if(!inQuote && c == ','){
					args.addElement(buf.toString());
					buf = new StringBuffer();
				}else{
					buf.append(c);
				}
			}
		}
		// An unclosed quote is only warned about, and null is returned instead of an array.
		if(inQuote){
			scripter.print("'\"' が閉じられていません", DebugMessage.WARNING);
			return null;
		}else{
			// A trailing empty field after the last comma is not added, while empty fields between
			// commas are.
			if(buf.length() > 0){
				args.addElement(buf.toString());
			}
		}
		String[] val = new String[args.size()];
		for(int i = 0; i < args.size(); i++){
			// Every element is trimmed, including text that was inside quotes.
			val[i] = ((String)args.elementAt(i)).trim();
		}
		return val;
	}

// コマンド発生エラー報告
// 通知
	private void noticeOut(String mes){
		scripter.print(makeMessage(mes), DebugMessage.NOTICE);
	}
// 警告
	private void warningOut(String message){
		scripter.print(makeMessage(message), DebugMessage.WARNING);
	}
// エラー
	private void errorOut(String message){
		scripter.print(makeMessage(message), DebugMessage.ERROR);
	}
	
	/**
	 * The line number is the reader position minus one, the line just read. When called for a
	 * command run by exec, currentLine is the whole if line while cmd is the inner command.
	 */
	private String makeMessage(String message){
		return "Line " + (getLineNumber() - 1) + " : "
			+ currentLine + "\n"
			+ cmd + " : " + message;
	}
	
// 引数を数字に直す
	private int parseInt(String s) throws NumberFormatException{
		// Accepts a decimal literal, a number variable written "%index", or an alias name. A parse
		// failure, an empty token or a variable index out of range all surface as
		// NumberFormatException.
		s = s.trim();
		if(s.length() < 1){
			throw new NumberFormatException("数字部分が空文字列です");
		}
		char c = s.charAt(0);
		// The index itself goes through parseInt, so it nests: "%%3" reads the variable whose
		// index is stored in variable 3.
		if(c == '%'){
			s = s.substring(1);
			int i = parseInt(s);
			try{
				return scripter.getNumberVariable(i);
			}catch(ArrayIndexOutOfBoundsException aioobe){
				throw new NumberFormatException(
					"数字変数が範囲外です (" + i + ")");
			}
		}
		// A leading digit or '-' is parsed directly; a token such as "+5" falls through to the
		// alias lookup.
		if(Character.isDigit(c) || c == '-'){
			return Integer.parseInt(s);
		}
		return Integer.parseInt(alias.resolve(s));
	}
	
// 色を直す
	private int parseColor(String s) throws ColorFormatException{
		// Needs '#' followed by hexadecimal digits, e.g. "#ff8000" gives 0xff8000 (16744448); the
		// length check only requires one digit, so "#f" gives 15.
		if(s.length() < 2 || s.charAt(0) != '#'){
			throw new ColorFormatException();
		}
		try{
			return Integer.parseInt(s.substring(1), 16);
		}catch(NumberFormatException nfe){
			throw new ColorFormatException(nfe.getMessage());
		}
	}
	
// 個別コマンドの動作記述
// 対応していないコマンド
	private boolean commandUnsupported(String[] args){
		noticeOut("このコマンドには対応していません");
		return true;
	}
// 回想ログの文字色を設定する
	private boolean commandLookBackColor(String[] args){
		if(args.length != 1){
			throw new IllegalArgumentCountException();
		}
		int color = parseColor(args[0]);
		scripter.getLookBackLayer().setTextColor(color);
		return true;
	}
// 改ページ待機にする文字を指定する
	private boolean commandClickStr(String[] args){
		// Each character of the first argument becomes a click-wait character; the second argument
		// is a number passed on as clearY.
		if(args.length != 2){
			throw new IllegalArgumentCountException();
		}
		char[] chars = args[0].toCharArray();
		int clearY = parseInt(args[1]);
		scripter.getTextWindowLayer().setClickWaitChars(chars, clearY);
		return true;
	}
// ゲームの名前とバージョンを設定する
	private boolean commandVersionStr(String[] args){
		if(args.length != 2){
			throw new IllegalArgumentCountException();
		}
		scripter.setVersion(args[0], args[1]);
		return true;
	}
// ブランクの時間を指定する
	private boolean commandEffectBlank(String[] args){
		if(args.length != 1){
			throw new IllegalArgumentCountException();
		}
		int blank = parseInt(args[0]);
		// Zero is accepted; only negative blanks are rejected.
		if(blank < 0){
			errorOut("effectblank に負の値を設定しようとしました ("
				+ blank + ")");
			return false;
		}
		scripter.getEffectLayer().setEffectBlank(blank);
		return true;
	}
// エフェクトを定義する
	private boolean commandEffect(String[] args){
		EffectLayer effect = scripter.getEffectLayer();
		// Two or three numbers are passed to setEffect; with four arguments the fourth, a mask, is
		// ignored after a warning and the first three are used. Any other count throws.
		switch(args.length){
			case 2:
				effect.setEffect(parseInt(args[0]), parseInt(args[1]));
				return true;
			case 3:
				effect.setEffect(parseInt(args[0]), parseInt(args[1]),
					parseInt(args[2]));
				return true;
			case 4:
				warningOut("マスクによるエフェクトは未対応です");
				effect.setEffect(parseInt(args[0]), parseInt(args[1]),
					parseInt(args[2]));
				return true;
		}
		throw new IllegalArgumentCountException();
	}
// 画像処理のモードを指定する
	private boolean commandTransMode(String[] args){
		if(args.length != 1){
			throw new IllegalArgumentCountException();
		}
		// The three accepted keywords are stored as one-letter codes.
		if(args[0].compareTo("leftup") == 0){
			scripter.setDefaultTransMode("l");
		}else if(args[0].compareTo("copy") == 0){
			scripter.setDefaultTransMode("c");
		}else if(args[0].compareTo("alpha") == 0){
			scripter.setDefaultTransMode("a");
		}else{
			errorOut("transmode が無効です (" + args[0] + ")");
			return false;
		}
		return true;
	}

// エイリアスを定義する
	private boolean commandAlias(String[] args){
		// stralias and numalias store the pair the same way; a value is read as a number only when
		// parseInt later resolves the name.
		if(args.length != 2){
			throw new IllegalArgumentCountException();
		}
		alias.set(args[0], args[1]);
		return true;
	}
	
// 選択時の文字色を設定する
	private boolean commandSelectColor(String[] args){
		if(args.length != 2){
			throw new IllegalArgumentCountException();
		}
		int c1 = parseColor(args[0]);
		int c2 = parseColor(args[1]);
		scripter.getTextWindowLayer().setSelectColor(c1, c2);
		return true;
	}

// ユーザスピードを設定する
	private boolean commandDefaultSpeed(String[] args){
		if(args.length != 3){
			throw new IllegalArgumentCountException();
		}
		scripter.getTextWindowLayer().setUserSpeed(
			parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		return true;
	}
	
// キャプションを設定する
	private boolean commandCaption(String[] args){
		if(args.length != 1){
			throw new IllegalArgumentCountException();
		}
		scripter.setCaption(args[0]);
		return true;
	}
// テキストウィンドウを生成する
	private boolean commandSetWindow(String[] args){
		// The first 11 arguments are shared: 14 arguments add an image file and two slice numbers,
		// 16 add a color, an alpha value, two paddings and a second line spacing.
		if(args.length != 14 && args.length != 16){
			throw new IllegalArgumentCountException();
		}
// 汎用パラメータの解析
		int x1 = parseInt(args[0]);
		int y1 = parseInt(args[1]);
		int x2 = parseInt(args[2]);
		int y2 = parseInt(args[3]);
		int rowWidth = parseInt(args[4]);
		int lineSpace = parseInt(args[5]);
		int charSpace = parseInt(args[6]);
		int xSpace = parseInt(args[7]);
		int ySpace = parseInt(args[8]);
		// Only the value 1 turns a flag on; any other number turns it off.
		boolean showName = parseInt(args[9]) == 1;
		boolean showNextIndicator = parseInt(args[10]) == 1;
// 引数による動作の切り分け
		switch(args.length){
			case 14:{
	// 画像指定
				String file = args[11];
				int xSlice = parseInt(args[12]);
				int ySlice = parseInt(args[13]);
	// イメージの読み込み
				Image image = MScripterUtil.createImage(file);
				if(image == null){
					errorOut("背景画像の生成に失敗しました");
					return false;
				}
				scripter.getTextWindowLayer().setWindow(
					x1, y1, x2, y2,
					rowWidth, lineSpace, charSpace, xSpace, ySpace,
					showName, showNextIndicator,
					image, xSlice, ySlice);
				break;
			}
			case 16:{
	// カラー指定
				int color = parseColor(args[11]);
				int alpha = parseInt(args[12]);
				int paddingX = parseInt(args[13]);
				int paddingY = parseInt(args[14]);
				int lineSpace2 = parseInt(args[15]);
				
				scripter.getTextWindowLayer().setWindow(
					x1, y1, x2, y2,
					rowWidth, lineSpace, charSpace, xSpace, ySpace,
					showName, showNextIndicator,
					color, alpha, paddingX, paddingY, lineSpace2);
				break;
			}
		}
		// Returns false, so parsing pauses after the window has been set.
		return false;
	}

// 改行する
	private boolean commandBR(String[] args){
		try{
			scripter.getTextWindowLayer().br();
			return true;
		}catch(TextWindowOverFlowException owe){
			// An overflow is only warned about and parsing continues.
			warningOut("テキストウィンドウがオーバフローを起こしました");
			return true;
		}
	}

// テキストウィンドウのコントロール
	private boolean commandEraseTextWindow(String[] args){
		if(args.length != 1){
			throw new IllegalArgumentCountException();
		}
		// Compares the raw strings, so only "0" and "1" are accepted; variables and aliases are
		// not resolved here.
		if(args[0].compareTo("0") == 0){
			scripter.getEffectLayer().setEraseTextWindow(false);
		}else if(args[0].compareTo("1") == 0){
			scripter.getEffectLayer().setEraseTextWindow(true);
		}else{
			errorOut("引数は 0 か 1 を指定してください ("
				+ args[0] + ")");
			return false;
		}
		return true;
	}
	private boolean commandTextOff(String[] args){
		// Takes no arguments and returns false, so parsing pauses after the visibility change, as
		// it does for texton.
		scripter.getTextWindowLayer().setVisible(false);
		return false;
	}
	private boolean commandTextOn(String[] args){
		scripter.getTextWindowLayer().setVisible(true);
		return false;
	}
	private boolean commandTextClear(String[] args){
		scripter.getTextWindowLayer().clearText();
		return true;
	}
// 背景を設定する
	private boolean commandBG(String[] args){
		if(args.length < 2){
			throw new IllegalArgumentCountException();
		}
		BackgroundLayer bg = scripter.getBackgroundLayer();
		int effectID;
		// The effect id comes from the arguments after the first: one gives a defined effect
		// number, two build a direct effect, and three or more add the fourth argument as a
		// string. Arguments after the fourth are ignored.
		if(args.length == 2){
			effectID = parseInt(args[1]);
		}else if(args.length == 3){
			int effectBefore = parseInt(args[1]);
			int effectAfter = parseInt(args[2]);
			effectID = scripter.getEffectLayer()
				.setDirectEffect(effectBefore, effectAfter);
		}else{
			int effectBefore = parseInt(args[1]);
			int effectAfter = parseInt(args[2]);
			effectID = scripter.getEffectLayer()
				.setDirectEffect(effectBefore, effectAfter, args[3]);
		}
		// The first argument is the keyword "black" or "white", a '#' color or an image name; the
		// effect id has already been worked out.
		if(args[0].compareTo("black") == 0){
			bg.set(0x000000, effectID);
		}else if(args[0].compareTo("white") == 0){
			bg.set(0xffffff, effectID);
		}else if(args[0].charAt(0) == '#'){
			bg.set(parseColor(args[0]), effectID);
		}else{
			bg.set(args[0], effectID);
		}
		return false;
	}
// 立ち絵を登録する（位置: 1 = 左, 2 = 中央, 4 = 右）
	private boolean commandLD(String[] args){
		if(args.length != 3){
			throw new IllegalArgumentCountException();
		}
		int effectID = parseInt(args[2]);
		// Only "l", "c" and "r" are accepted; any other value is logged, and the method still
		// returns false.
		if(args[0].compareTo("l") == 0){
			scripter.getTachieLayer().set(TachieLayer.LEFT,
				args[1], effectID);
		}else if(args[0].compareTo("c") == 0){
			scripter.getTachieLayer().set(TachieLayer.CENTER,
				args[1], effectID);
		}else if(args[0].compareTo("r") == 0){
			scripter.getTachieLayer().set(TachieLayer.RIGHT,
				args[1], effectID);
		}else{
			errorOut("立ち絵の場所指定が間違っています ("
				+ args[0] + ")");
		}
		return false;
	}
// 立ち絵を消去する（位置: 1 = 左, 2 = 中央, 4 = 右, 7 = 全て）
	private boolean commandCL(String[] args){
		if(args.length != 2){
			throw new IllegalArgumentCountException();
		}
		int effectID = parseInt(args[1]);
		if(args[0].compareTo("l") == 0){
			scripter.getTachieLayer().clear(TachieLayer.LEFT,
				effectID);
		}else if(args[0].compareTo("c") == 0){
			scripter.getTachieLayer().clear(TachieLayer.CENTER,
				effectID);
		}else if(args[0].compareTo("r") == 0){
			scripter.getTachieLayer().clear(TachieLayer.RIGHT,
				effectID);
		}else if(args[0].compareTo("a") == 0){
			// "a" clears every position at once.
			scripter.getTachieLayer().clear(TachieLayer.ALL,
				effectID);
		}else{
			errorOut("立ち絵の場所指定が間違っています ("
				+ args[0] + ")");
		}
		return false;
	}
// print 命令
	private boolean commandPrint(String[] args){
		EffectLayer ly = scripter.getEffectLayer();
		// One argument is a defined effect id, two build a direct effect, and three add the string
		// argument. The before and after states are registered, in that order, before the effect
		// is triggered.
		if(args.length < 1 || 3 < args.length){
			throw new IllegalArgumentCountException();
		}
		int effectID;
		if(args.length == 3){
			effectID = ly.setDirectEffect(
				parseInt(args[0]), parseInt(args[1]), args[2]);
		}else if(args.length == 2){
			effectID = ly.setDirectEffect(
				parseInt(args[0]), parseInt(args[1]));
		}else{
			effectID = parseInt(args[0]);
		}
		ly.registerBefore();
		ly.registerAfter();
		ly.causeEffect(effectID);
		return false;
	}
// スプライトのロード
	private boolean commandLsp(String[] args){
		return lspx(args, true);
	}
	private boolean commandLsph(String[] args){
		return lspx(args, false);
	}
	/**
	 * lsp passes transparency true and lsph false; arguments after the fourth are ignored.
	 */
	private boolean lspx(String[] args, boolean transparency){
		if(args.length < 4){
			throw new IllegalArgumentCountException();
		}
		try{
			int id = parseInt(args[0]);
			String name = args[1];
			int x = parseInt(args[2]);
			int y = parseInt(args[3]);
			scripter.getSpriteLayer().set(id, name, x, y,
				transparency);
			return true;
		}catch(NumberFormatException e){
			// Rethrown so that parseCommand reports it with its number-format message instead of
			// the generic one below.
			throw e;
		}catch(Exception e){
			errorOut(e.getMessage());
			return false;
		}
	}
// スプライトの削除
	private boolean commandCsp(String[] args){
		if(args.length != 1){
			throw new IllegalArgumentCountException();
		}
		try{
			int id = parseInt(args[0]);
			scripter.getSpriteLayer().clear(id);
			return true;
		}catch(NumberFormatException e){
			throw e;
		}catch(IllegalArgumentException e){
			errorOut(e.getMessage());
			return false;
		}
	}
// スプライトの表示／非表示
	private boolean commandVsp(String[] args){
		if(args.length != 2){
			throw new IllegalArgumentCountException();
		}
		try{
			int id = parseInt(args[0]);
			// The visibility flag must be the exact string "0" or "1".
			if(args[1].compareTo("0") == 0){
				scripter.getSpriteLayer().setVisible(id, false);
				return true;
			}else if(args[1].compareTo("1") == 0){
				scripter.getSpriteLayer().setVisible(id, true);
				return true;
			}else{
				errorOut("スプライトの表示状態は 0 か 1 で指定してください ("
					+ args[1] + ")");
				return false;
			}
		}catch(NumberFormatException e){
			throw e;
		}catch(IllegalArgumentException e){
			errorOut(e.getMessage());
			return false;
		}
	}
// スプライトの座標設定
	private boolean commandMsp(String[] args){
		if(args.length < 3){
			throw new IllegalArgumentCountException();
		}
		try{
			int id = parseInt(args[0]);
			int x = parseInt(args[1]);
			int y = parseInt(args[2]);
			scripter.getSpriteLayer().setPosition(id, x, y);
			return true;
		}catch(NumberFormatException e){
			throw e;
		}catch(IllegalArgumentException e){
			errorOut(e.getMessage());
			return false;
		}
	}
// 数字変数の値制限を設定する
	private boolean commandIntLimit(String[] args){
		if(args.length != 3){
			throw new IllegalArgumentCountException();
		}
		int index = parseInt(args[0]);
		int min = parseInt(args[1]);
		int max = parseInt(args[2]);
		scripter.setIntLimit(index, min, max);
		return true;
	}
// ゲーム・セクション
	private boolean commandGame(String[] args){
		// On a fresh start jumpOnGame is -1 and the script goes to *start. After load, it jumps to
		// the saved line and resets jumpOnGame to -1, which ends the replay loop in load. Either
		// way parsing pauses.
		if(jumpOnGame < 0){
			if(!gotoLabel("start")){
				errorOut("*start ラベルが見つかりません");
			}
		}else{
			reader.gotoLine(jumpOnGame);
			jumpOnGame = -1;
		}
		return false;
	}
// 選択肢の登場
	private boolean commandSelect(String[] args){
		return select(args, false);
	}
	private boolean commandSelGoSub(String[] args){
		return select(args, true);
	}
	private boolean select(String[] args, boolean isToCall){
		// Arguments come in pairs; the even-index one goes to dst and the odd-index one to txt.
		// Example: four arguments give two choices.
		if(args.length < 1 || args.length % 2 != 0){
			throw new IllegalArgumentCountException();
		}
		int count = 0;
		for(int i = 0; i < args.length; i += 2){
			count++;
		}
		String[] dst = new String[count];
		String[] txt = new String[count];
		for(int i = 0; i < args.length; i += 2){
			dst[i / 2] = args[i];
			txt[i / 2] = args[i + 1];
		}
		scripter.getTextWindowLayer().setSelect(dst, txt, isToCall);
		// Returns false so parsing pauses while the choice is shown.
		return false;
	}
	private boolean commandSelNum(String[] args){
		if(args.length < 2){
			throw new IllegalArgumentCountException();
		}
		// The first argument must be a "%" variable that receives the chosen item; the rest are
		// the items in order.
		if(args[0].length() < 1 || args[0].charAt(0) != '%'){
			errorOut("数字変数の指定が間違っています");
			return false;
		}
		int index = parseInt(args[0].substring(1));
		String[] items = new String[args.length - 1];
		for(int i = 1; i < args.length; i++){
			items[i - 1] = args[i];
		}
		scripter.getTextWindowLayer().setSelect(items, index);
		return false;
	}
// タイマー関係
	private boolean commandResetTimer(String[] args){
		timer.reset();
		return true;
	}
	private boolean commandWaitTimer(String[] args){
		if(args.length != 1){
			throw new IllegalArgumentCountException();
		}
		// Returning false ends this parse call, and later calls return at once until the time has
		// passed. A negative value counts as no wait, so the next call reads on.
		timerWait = parseInt(args[0]);
		return false;
	}
	private boolean commandGetTimer(String[] args){
		if(args.length != 1){
			throw new IllegalArgumentCountException();
		}
		if(args[0].length() < 1 || args[0].charAt(0) != '%'){
			errorOut("数字変数の先頭が % ではありません");
			return false;
		}
		int varIndex = parseInt(args[0].substring(1));
		scripter.setNumberVariable(varIndex, timer.elapsedMillis());
		return true;
	}
// クリック待ち
	private boolean commandClick(String[] args){
		// Adds the same "@" marker that script text can contain, then pauses.
		scripter.getTextWindowLayer().addText("@");
		return false;
	}
// ディレイ
	private boolean commandDelay(String[] args){
		if(args.length < 1){
			throw new IllegalArgumentCountException();
		}
		int wait = parseInt(args[0]);
		if(wait < 0){
			errorOut("待ち時間は正の値を指定してください ("
				+ wait + ")");
			return false;
		}
		// Passed to the text window as an inline code, e.g. "delay 500" adds "!d500"; wait below
		// uses "!w". Zero is allowed.
		scripter.getTextWindowLayer().addText("!d" + wait);
		return false;
	}
// ウエイト
	private boolean commandWait(String[] args){
		if(args.length < 1){
			throw new IllegalArgumentCountException();
		}
		int wait = parseInt(args[0]);
		if(wait < 0){
			errorOut("待ち時間は正の値を指定してください ("
				+ wait + ")");
			return false;
		}
		scripter.getTextWindowLayer().addText("!w" + wait);
		return false;
	}

// 文字速度の設定
	private boolean commandTextSpeed(String[] args){
		if(args.length != 1){
			throw new IllegalArgumentCountException();
		}
		int speed = parseInt(args[0]);
		scripter.getTextWindowLayer().setSpeed(speed);
		return true;
	}
// ボタンの設定
	private boolean commandBtnDef(String[] args){
		if(args.length < 1){
			throw new IllegalArgumentCountException();
		}
		try{
			scripter.getButtonLayer().setButtonImage(args[0]);
			return true;
		}catch(Exception e){
			errorOut(e.getMessage());
			return false;
		}
	}
// ボタンの作成
	private boolean commandBtn(String[] args){
		// Seven numbers are required; arguments after the seventh are ignored.
		if(args.length < 7){
			throw new IllegalArgumentCountException();
		}
		try{
			int id = parseInt(args[0]);
			int x = parseInt(args[1]);
			int y = parseInt(args[2]);
			int index = parseInt(args[3]);
			int jump = parseInt(args[4]);
			int pic1 = parseInt(args[5]);
			int pic2 = parseInt(args[6]);
			scripter.getButtonLayer().makeButton(id, x, y, index,
				jump, pic1, pic2);
			return true;
		}catch(NumberFormatException e){
			throw e;
		}catch(Exception e){
			errorOut(e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
// ボタン選択待ち
	private boolean commandBtnWait(String[] args){
		return buttonWait(args, true);
	}
	private boolean commandBtnWait2(String[] args){
		return buttonWait(args, false);
	}
	private boolean buttonWait(String[] args, boolean canGoSub){
		if(args.length != 1){
			throw new IllegalArgumentCountException();
		}
		// Needs "%" and at least one index character. btnwait passes canGoSub true and btnwait2
		// false.
		if(args[0].length() < 2){
			errorOut("数字変数の指定が間違っています ("
				+ args[0] + ")");
			return false;
		}
		if(args[0].charAt(0) != '%'){
			errorOut("数字変数の先頭が '%' ではありません ("
				+ args[0] + ")");
			return false;
		}
		int varIndex = parseInt(args[0].substring(1));
		scripter.getButtonLayer().wait(varIndex, canGoSub);
		return false;
	}
// 終了する
	private boolean commandEnd(String[] args){
		// Returns false so nothing more is parsed in this call after exit.
		scripter.exit("ゲームが通常終了しました");
		return false;
	}
// 代入する
	private boolean commandMov(String[] args){
		if(args.length != 2){
			throw new IllegalArgumentCountException();
		}
		if(args[0].length() <= 1){
			errorOut("変数を指定してください (" + args[0] + ")");
			return false;
		}
		// For a "%" target the value goes through parseInt and may be a number, a variable or an
		// alias; for a "$" target the raw argument is stored as it is.
		if(args[0].charAt(0) == '%'){
			int varIndex = parseInt(args[0].substring(1));
			int val = parseInt(args[1]);
			scripter.setNumberVariable(varIndex, val);
			return true;
		}
		if(args[0].charAt(0) == '$'){
			int varIndex = parseInt(args[0].substring(1));
			scripter.setStringVariable(varIndex, args[1]);
			return true;
		}
		errorOut("変数の先頭は '%' または '$' で指定してください ("
			+ args[0] + ")");
		return false;
	}
// 乱数を代入する
	private boolean commandRnd(String[] args){
		if(args.length != 2){
			throw new IllegalArgumentCountException();
		}
		// Rewritten as rnd2 with lower bound "0", e.g. "rnd %1,10" runs as "rnd2 %1,0,10".
		return commandRnd2(new String[]{args[0], "0", args[1]});
	}
	private boolean commandRnd2(String[] args){
		if(args.length != 3){
			throw new IllegalArgumentCountException();
		}
		if(args[0].length() < 2 || args[0].charAt(0) != '%'){
			errorOut("数字変数の指定が不正です");
			return false;
		}
		int varIndex = parseInt(args[0].substring(1));
		int s1 = parseInt(args[1]);
		int s2 = parseInt(args[2]);
		int ret = MScripterUtil.getRandom(s1, s2);
		scripter.setNumberVariable(varIndex, ret);
		return true;
	}
// 足しこみ
	private boolean commandAdd(String[] args){
		if(args.length != 2){
			throw new IllegalArgumentCountException();
		}
		if(args[0].length() < 2){
			errorOut("変数の指定が不正です");
			return false;
		}
		// Number variables are added with int arithmetic, which wraps on overflow; string
		// variables get the raw second argument appended, e.g. "ab" plus "c" gives "abc".
		if(args[0].charAt(0) == '%'){
			int index = parseInt(args[0].substring(1));
			int n1 = scripter.getNumberVariable(index);
			int n2 = parseInt(args[1]);
			scripter.setNumberVariable(index, n1 + n2);
		}else if(args[0].charAt(0) == '$'){
			int index = parseInt(args[0].substring(1));
			String s1 = scripter.getStringVariable(index);
			String s2 = s1 + args[1];
			scripter.setStringVariable(index, s2);
		}else{
			errorOut("変数の指定が不正です");
			return false;
		}
		return true;
	}
// 引き算
	private boolean commandSub(String[] args){
		if(args.length != 2){
			throw new IllegalArgumentCountException();
		}
		if(args[0].length() < 2 || args[0].charAt(0) != '%'){
			errorOut("変数の指定が不正です");
			return false;
		}
		int index = parseInt(args[0].substring(1));
		int n1 = scripter.getNumberVariable(index);
		int n2 = parseInt(args[1]);
		scripter.setNumberVariable(index, n1 - n2);
		return true;
	}
// インクリメント
	private boolean commandInc(String[] args){
		if(args.length != 1){
			throw new IllegalArgumentCountException();
		}
		if(args[0].length() < 2 || args[0].charAt(0) != '%'){
			errorOut("数字変数の指定が間違っています");
			return false;
		}
		int varIndex = parseInt(args[0].substring(1));
		scripter.setNumberVariable(varIndex,
			scripter.getNumberVariable(varIndex) + 1);
		return true;
	}
// デクリメント
	private boolean commandDec(String[] args){
		if(args.length != 1){
			throw new IllegalArgumentCountException();
		}
		if(args[0].length() < 2 || args[0].charAt(0) != '%'){
			errorOut("数字変数の指定が間違っています");
			return false;
		}
		int varIndex = parseInt(args[0].substring(1));
		scripter.setNumberVariable(varIndex,
			scripter.getNumberVariable(varIndex) - 1);
		return true;
	}
// 掛け算
	private boolean commandMul(String[] args){
		if(args.length != 2){
			throw new IllegalArgumentCountException();
		}
		if(args[0].length() < 2 || args[0].charAt(0) != '%'){
			errorOut("数字変数の指定が間違っています");
			return false;
		}
		int index = parseInt(args[0].substring(1));
		int n2 = parseInt(args[1]);
		int n1 = scripter.getNumberVariable(index);
		scripter.setNumberVariable(index, n1 * n2);
		return true;
	}
// 割り算
	private boolean commandDiv(String[] args){
		if(args.length != 2){
			throw new IllegalArgumentCountException();
		}
		if(args[0].length() < 2 || args[0].charAt(0) != '%'){
			errorOut("数字変数の指定が間違っています");
			return false;
		}
		int index = parseInt(args[0].substring(1));
		int n2 = parseInt(args[1]);
		int n1 = scripter.getNumberVariable(index);
		// Integer division truncates toward zero, e.g. -7 / 2 gives -3, and mod below gives -1 for
		// -7 % 2. A zero divisor raises ArithmeticException, which parseCommand reports through
		// its generic catch.
		scripter.setNumberVariable(index, n1 / n2);
		return true;
	}
// 割り算（余り）
	private boolean commandMod(String[] args){
		if(args.length != 2){
			throw new IllegalArgumentCountException();
		}
		if(args[0].length() < 2 || args[0].charAt(0) != '%'){
			errorOut("数字変数の指定が間違っています");
			return false;
		}
		int index = parseInt(args[0].substring(1));
		int n2 = parseInt(args[1]);
		int n1 = scripter.getNumberVariable(index);
		scripter.setNumberVariable(index, n1 % n2);
		return true;
	}
// 指定のラベルに飛ぶ
	public boolean commandGoto(String[] args){
		if(args.length < 1){
			errorOut("ラベルを指定してください");
			return false;
		}
		String label = args[0].trim();
		// The label must start with '*', which is stripped before the lookup.
		if(label.length() < 1 || label.charAt(0) != '*'){
			errorOut("ラベルの指定が間違っています (" + label + ")");
			return false;
		}
		label = label.substring(1);
		// A missing label is only logged; the text window is still cleared and true is returned.
		if(!gotoLabel(label)){
			errorOut("*" + label + " ラベルが見つかりません");
		}
		textWindow.clearText();
		return true;
	}
// 指定行数だけ隔たった行に飛ぶ (負の数なら前へ)
	private boolean commandSkip(String[] args){
		if(args.length < 1){
			throw new IllegalArgumentCountException();
		}
		int count = parseInt(args[0]);
		// Example: with the reader at position 20, "skip 3" calls gotoLine(22).
		reader.gotoLine(getLineNumber() + count - 1);
		return true;
	}
// サブルーチンコール
	public boolean commandGoSub(String[] args){
		// The position is taken before the jump, i.e. just past the gosub line; the local variable
		// hides the field of the same name.
		int currentLine = getLineNumber();
		if(!commandGoto(args)){
			return false;
		}
		// Pushed only when commandGoto accepts the label syntax; since a label that is not found
		// still returns true, it is pushed in that case too.
		callStack.push(new Integer(currentLine));
		return true;
	}
// サブルーチンからの復帰
	private boolean commandReturn(String[] args){
		if(callStack.empty()){
			errorOut("コールスタックが空です");
			return false;
		}
		// Popping returns the reader to the position saved by gosub, just past the calling line.
		int line = ((Integer)callStack.pop()).intValue();
		reader.gotoLine(line);
		return true;
	}
// 文字列を比較する
	private boolean commandCmp(String[] args){
		if(args.length != 3){
			throw new IllegalArgumentCountException();
		}
		if(args[0].length() < 2 || args[0].charAt(0) != '%'){
			errorOut("数字変数の指定が間違っています");
			return false;
		}
		int i = parseInt(args[0].substring(1));
		// Stores the String.compareTo result, which can be any integer, not just -1, 0 or 1: "a"
		// against "c" gives -2, and equal strings give 0.
		scripter.setNumberVariable(i, args[1].compareTo(args[2]));
		return true;
	}
// 条件分岐
	private boolean commandIf(String[] args){
		// Split args are ignored; eval works on argRow and leaves the statement to run there for
		// exec.
		if(eval()){
			exec();
		}
		return true;
	}
	private boolean commandNotIf(String[] args){
		if(!eval()){
			exec();
		}
		return true;
	}
	/**
	 * Reads the raw argument text, not the split and alias-resolved args. Both operands go through
	 * parseInt, so % variables and aliases work. Then argRow is left holding the statement to run,
	 * whatever the result: for "%0 < 10 goto *a", o1 is variable 0, the operator is "<", o2 is 10,
	 * and argRow becomes "goto *a".
	 */
	private boolean eval(){
// 式の左辺と演算子と右辺を抽出
/*
* 次のようなパターンを許可する
	1 < 10
	%0 < %1
	%0<%1&15<%1
*/
		String e = argRow.trim();
		int i = 0;
		// The left operand is everything before the first character that can start an operator.
		for(i = 0; i < e.length(); i++){
			char c = e.charAt(i);
			if(c == '<' || c == '>' || c == '!' || c == '='){
				break;
			}
		}
		if(i == e.length()){
			errorOut("条件式が見つかりません");
			return false;
		}
		int o1 = parseInt(e.substring(0, i));
		e = e.substring(i).trim();
		int j = 0;
		// The operator is the whole run of operator characters, e.g. "<=" or "!=".
		for(j = 0; j < e.length(); j++){
			char c = e.charAt(j);
			if(c == '<' || c == '>' || c == '=' || c == '!'){
				continue;
			}
			break;
		}
		String operator = e.substring(0, j);
		e = e.substring(j).trim();
		int k = 0;
		// The right operand ends at a space or '&'; if nothing follows it, the condition has no
		// statement and is rejected.
		for(k = 0; k < e.length(); k++){
			char c = e.charAt(k);
			if(c == ' ' || c == '&'){
				break;
			}
		}
		if(k == e.length()){
			errorOut("実行文が見つかりません");
			return false;
		}
		int o2 = parseInt(e.substring(0, k));
		e = e.substring(k).trim();
// & による多重定義
		// The rest of the chain is read before this condition is judged, so argRow holds the
		// statement whatever the result, and notif can run it.
		int and;
		// Counts the leading '&' characters, so "&" and "&&" both join conditions. Example:
		// "%0<%1&15<%1 goto *a" leaves "15<%1 goto *a" for the recursive call, which in turn sets
		// argRow to "goto *a".
		for(and = 0; and < e.length(); and++){
			if(e.charAt(and) != '&'){
				break;
			}
		}
		argRow = e.substring(and);
		// A later condition that fails ends the chain before this one is judged.
		if(and > 0 && !eval()){
			return false;
		}
// 条件式の解釈
		if(operator.compareTo(">") == 0){
			if(o1 <= o2){
				return false;
			}
		}else if(operator.compareTo("<") == 0){
			if(o1 >= o2){
				return false;
			}
		}else if(operator.compareTo("=") == 0 || operator.compareTo("==") == 0){
			if(o1 != o2){
				return false;
			}
		}else if(operator.compareTo(">=") == 0){
			if(o1 < o2){
				return false;
			}
		}else if(operator.compareTo("<=") == 0){
			if(o1 > o2){
				return false;
			}
		}else if(operator.compareTo("!=") == 0 || operator.compareTo("<>") == 0){
			if(o1 == o2){
				return false;
			}
		}else{
			errorOut("条件式が間違っています (" + operator + ")");
			return false;
		}
		return true;
	}
	/**
	 * Runs argRow as one or more commands separated by ':' outside double quotes, each through
	 * parseCommand. Their return values are ignored, so a piece that pauses does not stop the
	 * pieces after it.
	 */
	private void exec(){
		String row = argRow;
		StringBuffer buf = new StringBuffer();
		boolean inQuote = false;
		for(int i = 0; i < row.length(); i++){
			char c = row.charAt(i);
			if(c == '\"'){
				inQuote = !inQuote;
				buf.append(c);
			}else{
				if(!inQuote && c == ':'){
					String cmdRow = buf.toString();
					// If a piece was a gosub, the call stack has grown, and lines are run until
					// the matching return shrinks it again. Example: in "gosub *sub:mov %0,1" the
					// whole subroutine finishes before mov runs.
					int stack = callStack.size();
					parseCommand(cmdRow);
					while(stack < callStack.size()){
						parseLine();
					}
					buf = new StringBuffer();
				}else{
					buf.append(c);
				}
			}
		}
		// The text after the last ':', or the whole statement when there is none, runs last.
		parseCommand(buf.toString());
	}
// 直前のチルダセクションへ飛ぶ
	private boolean commandJumpB(String[] args){
		if(!gotoBeforeTilde()){
			errorOut("直前にチルダ行がありません");
			return false;
		}
		return true;
	}
// 直後のチルダセクションへ飛ぶ
	private boolean commandJumpF(String[] args){
		// Drops lines up to and including the next "~" line; false means the end of the file was
		// reached first.
		if(!gotoAfterTilde()){
			errorOut("直前にチルダ行がありません");
			return false;
		}
		return true;
	}
// スプライトへのボタンの定義
	private boolean commandSpBtn(String[] args){
		if(args.length != 2){
			throw new IllegalArgumentCountException();
		}
		try{
			int spID = parseInt(args[0]);
			int btnID = parseInt(args[1]);
			scripter.getSpriteLayer().setButton(spID, btnID);
		}catch(NumberFormatException e){
			throw e;
		}catch(IllegalArgumentException e){
			// A sprite-layer rejection is only a warning, and the command still returns true.
			warningOut(e.getMessage());
		}
		return true;
	}
// ゲームを保存する
	private boolean commandSaveGame(String[] args){
		// Both save and load are handed to the scripter, and parsing continues afterwards.
		scripter.save();
		return true;
	}
// ゲームをロードする
	private boolean commandLoadGame(String[] args){
		scripter.load();
		return true;
	}

// 通知・警告・エラー
	private boolean commandNotice(String[] args){
		// Each argument is logged as a separate message; like warning and error below, this
		// returns false and pauses parsing.
		for(int i = 0; i < args.length; i++){
			noticeOut(args[i]);
		}
		return false;
	}
	private boolean commandWarning(String[] args){
		for(int i = 0; i < args.length; i++){
			warningOut(args[i]);
		}
		return false;
	}
	private boolean commandError(String[] args){
		for(int i = 0; i < args.length; i++){
			errorOut(args[i]);
		}
		return false;
	}
}
