/*
 * Static helpers for the engine. One pair saves a string map into a single record-store record as
 * key="value", text and parses it back. Image loading tries the ImageBuffer cache, then a resource
 * under DATA_DIR, then a URL under DATA_URL, and scales the result by nearest neighbour. The rest
 * cover random integers in a half-open range, string splitting, number formatting, and drawing
 * text with an optional one-pixel outline, either into an image or onto a Graphics. The failure
 * image is static state that createImage returns on any load failure, and it stays null until
 * setLoadFailImage succeeds.
 */
package net.lanbenex.epii.mscripter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * ユーティリティーメソッドクラス。
 */
public class MScripterUtil {

	/** ロード失敗時に表示する画像 */
	private static Image LOAD_FAIL_IMAGE = null;

	/** 乱数生成 */
	private static Random rand = new Random();
	
	/**
	 * レコードストアに Hashtable の内容を保存する。
	 * 
	 * @param storename レコードストア名
	 * @param data 保存する変数群
	 * @throws RecordStoreException レコードストアアクセス時のエラー
	 */
	public static void saveRecordStore(String storename, Hashtable data) throws RecordStoreException {
		// Each entry becomes key="value", with a comma after every entry including the last, in
		// hash order; e.g. {a=1, b=x} may give a="1",b="x",. Keys and values are cast to String.
		Enumeration keys = data.keys();
		StringBuffer buf = new StringBuffer();
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			String value = (String)data.get(key);
			buf.append(key + "=\"" + value + "\",");
		}
		RecordStore rs = null; 
		try {
			// Encoded with the platform default charset, which loadRecordStore also uses to
			// decode.
			byte[] writedata = buf.toString().getBytes();
			rs = RecordStore.openRecordStore(MScripterConfig.GAME_NAME + storename, true);
			// The whole map lives in record 1: the first save adds it and insists the store
			// returned ID 1, and later saves overwrite it.
			if(rs.getNumRecords() < 1) {
				int resid = rs.addRecord(writedata, 0, writedata.length);
				if(resid != 1)
					throw new RecordStoreException("レコード ID が予期しない値です (" + resid + ")");
			}
			else
				rs.setRecord(1, writedata, 0, writedata.length);
		} catch(Exception e) {
			e.printStackTrace();
			// Every failure, including the ID check above, is rethrown as RecordStoreException
			// carrying the original message.
			throw new RecordStoreException("レコードストアの操作中に例外が発生しました : " + e.getMessage());
		} finally {
			// Close errors are swallowed so they cannot replace the result or the exception
			// already thrown.
			try{ if(rs != null) rs.closeRecordStore(); } catch(Exception e2) {}
		}
	}

	/**
	 * レコードストアから Hashtable の内容を読み込む。
	 * 
	 * @param storename レコードストア名
	 * @return 読み込んだ変数群
	 */
	public static Hashtable loadRecordStore(String storename) {
		RecordStore rs = null;
		try {
			// Opened with create true, so a store that did not exist is created empty and the
			// method returns null. Callers must tell that apart from the empty map returned for a
			// null record.
			rs = RecordStore.openRecordStore(MScripterConfig.GAME_NAME + storename, true);
			if(rs.getNumRecords() < 1) return null;
			byte[] readdata = rs.getRecord(1);
			Hashtable ret = new Hashtable();
			if(readdata == null) return ret;
			String data = new String(readdata);
			int from, to;
			from = 0;
			// Tracing a="1",b="x",: the key scan stops at '=', from skips the =" pair, the value
			// scan stops at a quote followed by a comma, and from skips that pair to the next key.
			while(from < data.length()) {
				for(to = from; to < data.length() && data.charAt(to) != '='; to ++ );
				String key = data.substring(from, to);
				from = to + 2;
				for(to = from; to < data.length() && (data.charAt(to) != '"' || data.charAt(to + 1) != ','); to ++ );
				String value = data.substring(from, to);
				from = to + 2; 
				ret.put(key, value);
			}
			return ret;
		}catch(Exception e) {
			e.printStackTrace();
		} finally {
			try{ if(rs != null) rs.closeRecordStore(); } catch(Exception e2) {}
		}
		// Reached only after an exception, which was printed above.
		return null;
	}

	/**
	 * ０から指定の num 未満の乱数を返す。
	 * 
	 * @param num 最大の数
	 * @return 乱数
	 */
	public static int getRandom(int num) { return getRandom(0, num); }
	
	/**
	 * 指定の from 以上から num 未満の乱数を返す。
	 * 
	 * @param from 乱数数の範囲開始地点
	 * @param num 最大の数
	 * @return 乱数
	 */
	public static int getRandom(int from, int num) {
		// nextDouble lies in [0,1), so from 3 and num 7 gives floor(3 + 4r), one of 3 to 6; num
		// equal to from always returns from.
		return (int)Math.floor(from + (num - from) * rand.nextDouble());
	}

	/**
	 * 画像を指定倍率で拡大する（最近傍法）。
	 * 
	 * @param image 拡大前の画像
	 * @param size 拡大倍率
	 */
	public static Image scaleImage(Image image, int size) {
		int w, h, nw, nh;
		w = image.getWidth();
		h = image.getHeight();
		nw = size * image.getWidth();
		nh = size * image.getHeight();
		// The result holds size squared times as many pixels, e.g. 4 times for size 2.
		int[] read  = new int[w * h];
		int[] write = new int[nw * nh];
		image.getRGB(read, 0, w, 0, 0, w, h);
		int x, y;
		for(y = 0; y < nh; y ++)
			for(x = 0; x < nw; x ++)
				write[x + y * nw] = read[x / size + y / size * w];
		read = null;
		// processAlpha is true, so source transparency survives scaling.
		return Image.createRGBImage(write, nw, nh, true);
	}
	
	/**
	 * 文字列の先頭から整数値を切り取って返す。
	 * @param str 文字列
	 * @return 文字列に含まれる整数値
	 * @throws NumberFormatException
	 */
	public static int parseInteger(String str) throws NumberFormatException {
		// Only leading digits are taken, so "12px" gives 12; a leading sign or a non-digit first
		// character leaves an empty prefix, and Integer.parseInt throws NumberFormatException.
		if(str == null) throw new NullPointerException();
		int len = 0;
		while(len < str.length() && Character.isDigit(str.charAt(len)))
			len ++;
		return Integer.parseInt(str.substring(0, len));
	}

	/**
	 * ロード失敗時の画像パスを設定する。
	 * @param path 読み込み失敗を表す画像のパス
	 */
	public static void setLoadFailImage(String path) throws IOException {
		try {
			LOAD_FAIL_IMAGE = Image.createImage(path);
		}catch(IOException e) {
			// On failure LOAD_FAIL_IMAGE keeps its previous value, and the thrown exception
			// carries its own message instead of the original one.
			throw new IOException("Load fail image の作成に失敗しました");
		}
	}

	/**
	 * 画像をキャッシュ/リソース/外部 の順でロードし、必要なら拡大する。
	 * どのロードに失敗しても、ロード失敗画像が返ります。
	 * ロード失敗時の画像パスはsetLoadFailImage()で設定します。
	 * @param path 画像のパス
	 * @return 読み込んだ画像
	 */
	public static Image createImage(String path) {
		Image image = createImageWithoutScaling(path);
		if(image == null)
			return LOAD_FAIL_IMAGE;
		else
			return (MScripterConfig.SCALE == 1) ? image : scaleImage(image, MScripterConfig.SCALE);
	}

	/**
	 * 画像をキャッシュ/リソース/外部 の順でロードする。
	 * （拡大は行いません）
	 * @param path 画像のパス
	 * @return 読み込んだ画像
	 */
	public static Image createImageWithoutScaling(String path) {
		InputStream is;
		Image image;
		ImageBuffer imgbuf = ImageBuffer.getImageBuffer();
		// Backslashes become slashes and one leading slash is dropped, so \img\a.png and
		// /img/a.png both look up img/a.png.
		path= path.replace('\\', '/');
		if(path.charAt(0) == '/') path = path.substring(1);
		is = null;
		image = imgbuf.get(path);
		if(image != null) return image;

		String img_path;
		img_path = MScripterConfig.DATA_DIR + path;
		try {
			// A resource hit is returned directly without going through imgbuf; only the remote
			// fallback uses imgbuf.createImage.
			image = Image.createImage(img_path);
		}catch(IOException e) {			
			// An empty DATA_URL turns off the remote fallback, so a missing resource yields null.
			if(MScripterConfig.DATA_URL.length() < 1)
				return null;
			img_path = MScripterConfig.DATA_URL + path;
			System.out.println("画像 " + path + " を \"" + img_path + "\" から外部解決します");
			try {
				is = Connector.openInputStream(img_path);
				image = imgbuf.createImage(path, is);
			}catch(Exception ioe) {
				System.out.println("画像ファイルの外部解決に失敗しました");
				ioe.printStackTrace();
				return null;
			}finally {
				// The stream is closed whether decoding succeeded or not, and close errors are
				// only printed.
				try{ if(is != null) is.close(); is = null; }catch(Exception ioe) { ioe.printStackTrace(); }
			}
		}
		return image;
	}
	
	/**
	 * 与えられた文字列を区切り文字で区切り、文字列の配列にして返す。
	 * @param target 対象文字列
	 * @param sep 区切り文字
	 * @return 文字列の配列
	 */
   public static String[] split(String target, char sep) {
	    return split(target, sep, -1);
	}
	    
   /**
	* 与えられた文字列を区切り文字で区切り、文字列の配列にして返す。
	* @param target 対象文字列
	* @param sep 区切り文字(文字列はlimitで指定した個数に分割される)
	* @param limit 区切り数(デフォルトは-1で無限個)
	* @return 文字列の配列
	*/
   public static String[] split(String target, char sep, int limit) {
   		// limit caps the number of pieces: 1 returns the target whole and any value below 2 means
   		// no cap; e.g. split("a,b,c", ',', 2) gives {"a", "b,c"}.
   		if(limit == 1) return new String[]{target};
   		StringBuffer sb = new StringBuffer();
	    Vector strv = new Vector();
	    int c = 1;
        for(int i = 0; i < target.length(); i++ ) {
	        if(target.charAt(i) == sep && (c < limit || limit < 2)) {
	            strv.addElement(sb.toString());
	            c ++;
	            sb = new StringBuffer();
	        } else {
	            sb.append(target.charAt(i));
	        }
	    }
	    // The last piece is always added, so an empty target gives one empty string and a trailing
	    // separator gives a trailing empty string.
	    strv.addElement(sb.toString());
        String[] ret = new String[strv.size()];
        for(int i = 0; i < strv.size(); i++) {
        	ret[i] = (String)(strv.elementAt(i));
        }
   		return ret;
    }
   
   /**
	* 数値をバイト数で人が読める文字列にして返す。
	* @param bytes バイト数
	* @return 変換済み文字列
	*/
   public static String byte2readable(long bytes) {
	   // Thresholds are powers of 1024 with two decimals, e.g. 1536 gives 1.50KiB and 1048576
	   // gives 1.00MiB.
	   if(bytes < 0)
		   return "Error";
	   else if(bytes < 1024L)
		   return "" + bytes + "bytes";
	   else if(bytes < 1048576L)
		   return double2string(bytes / 1024D, 2) + "KiB";
	   else if(bytes < 1073741824L)
		   return double2string(bytes / 1024D / 1024D, 2) + "MiB";
	   else
		   return double2string(bytes / 1024D / 1024D / 1024D, 2) + "GiB";
   }
   
   /**
    * 浮動小数点数を指定された少数桁数の文字列へ変換する。
    * @param number 数
    * @param scale 少数桁数
    * @return 変換済み文字列
    */
   public static String float2string(float number, int scale) {
	   return double2string(number, scale);
   }

   /**
    * 倍精度浮動小数点数を指定された少数桁数の文字列へ変換する。
    * @param number 数
    * @param scale 少数桁数
    * @return 変換済み文字列
    */
   public static String double2string(double number, int scale) {
	   // Rounds the magnitude half up after shifting by scale digits: 3.14159 with scale 2 becomes
	   // 314.159, rounds to 314 and splits as 3.14. 0.05 becomes 5, is padded to 005 and gives
	   // 0.05.
	   boolean minus = number < 0;
	   if(minus) number *= -1;
	   for(int i = 0; i < scale; i ++) { number *= 10; }
	   String str = String.valueOf((int)Math.floor(number + 0.5D));
	   while(str.length() <= scale) str = "0" + str;
	   int ppos = str.length() - scale;
	   return (minus ? "-" : "") + str.substring(0, ppos) + "." + str.substring(ppos);
   }
	
   /**
    * 文字列を画像化する。影なし。
    * @param str 文字列
    * @param textcolor 文字色
    * @return 描画済み画像
    */
   public static Image string2image(String str, int textcolor) {
	   // The background 0xffffff has a zero alpha byte, so with createRGBImage processing alpha
	   // the background comes out fully transparent.
	   return string2image(str, textcolor, 0, 0xffffff, MScripterConfig.DEFAULT_FONT, false);
   }
   
   /**
    * 文字列を画像化する。影付き(1px)。
    * @param str 文字列
    * @param textcolor 文字色
    * @return 描画済み画像
    */
   public static Image string2image(String str, int textcolor, int shadowcolor) {
	   return string2image(str, textcolor, shadowcolor, 0xffffff);
   }

   /**
    * 文字列を画像化する。影付き(1px)。
    * @param str 文字列
    * @param textcolor 文字色
    * @return 描画済み画像
    */
   public static Image string2image(String str, int textcolor, int shadowcolor, int backcolor) {
	   return string2image(str, textcolor, shadowcolor, backcolor, MScripterConfig.DEFAULT_FONT);
   }

   /**
    * 文字列を画像化する。任意のフォントで描画。影付き(1px)。
    * @param str 文字列
    * @param textcolor 文字色
    * @param shadowcolor 影色
    * @param backcolor 背景色
    * @param font フォント
    * @return 描画済み画像
    */
   public static Image string2image(String str, int textcolor, int shadowcolor, int backcolor, Font font) {
	   return string2image(str, textcolor, shadowcolor, backcolor, font, true);
   }
   
   /**
    * 文字列を画像化する。任意のフォントで描画。影付き(1px)。
    * @param str 文字列
    * @param textcolor 文字色
    * @param shadowcolor 影色
    * @param backcolor 背景色
    * @param font フォント
    * @param shadow 影付きならtrue
    * @return 描画済み画像
    */
   public static Image string2image(String str, int textcolor, int shadowcolor, int backcolor, Font font, boolean shadow) {
	   // Only the RGB bits of text and shadow are used, while backcolor is written back as given,
	   // alpha included.
	   textcolor &= 0xffffff;
	   shadowcolor &= 0xffffff;
	   int bc1 = 0xff0000;
	   int bc2 = 0x00ff00;
	   int bc3 = 0x0000ff;
	   // 文字色・影色・背景色と重ならない色を作業用の抜き色にする
	   int keycolor;
	   if(textcolor != bc1 && shadowcolor != bc1 && backcolor != bc1)
		   keycolor = bc1;
	   else if(textcolor != bc2 && shadowcolor != bc2 && backcolor != bc2)
		   keycolor = bc2;
	   else
		   keycolor = bc3;
	   int w, h, bw, bh, sx, sy, anc;
	   // The outline adds one pixel on each side, so a string 40 px wide in a 12 px font yields a
	   // 42 by 14 image with the text at (1, 1).
	   w = font.stringWidth(str) + (shadow ? 2 : 0);
	   h = font.getHeight() + (shadow ? 2 : 0);
	   bw = w;
	   bh = h;
	   sx = shadow ? 1 : 0;
	   sy = shadow ? 1 : 0;
	   anc = Graphics.TOP | Graphics.LEFT;
	   Image workimg = Image.createImage(bw, bh);
	   Graphics g = workimg.getGraphics();
	   g.setColor(keycolor);
	   g.fillRect(0, 0, bw, bh);
	   g.setFont(font);
	   // The eight offsets around the text origin form the outline before the text is drawn over
	   // the centre.
	   if(shadow) {
		   g.setColor(shadowcolor);
		   g.drawString(str, sx - 1, sy - 1, anc);
		   g.drawString(str, sx - 1, sy, anc);
		   g.drawString(str, sx - 1, sy + 1, anc);
		   g.drawString(str, sx,     sy - 1, anc);
		   g.drawString(str, sx,     sy + 1, anc);
		   g.drawString(str, sx + 1, sy - 1, anc);
		   g.drawString(str, sx + 1, sy, anc);
		   g.drawString(str, sx + 1, sy + 1, anc);
	   }
	   g.setColor(textcolor);
	   g.drawString(str, sx, sy, anc);
	   int[] rgbData = new int[bw * bh];
	   workimg.getRGB(rgbData, 0, bw, 0, 0, bw, bh);
	   // getRGB can return the pixel with its alpha byte set, so only the RGB bits are compared
	   // against the key colour before swapping in backcolor.
	   for(int i = 0; i < bw * bh; i ++)
		   if((rgbData[i] & 0xffffff) == keycolor)
				   rgbData[i] = backcolor;
	   workimg = null;
	   workimg = Image.createRGBImage(rgbData, bw, bh, true);
	   rgbData = null;
	   return workimg;
   }

   /**
    * テキストを影付き(1px)で描画する。
    * @param g 描画先
    * @param str 文字列
    * @param x X軸座標
    * @param y Y軸座標
    * @param anchor 座標のアンカー（Graphics.TOP|Graphics.LEFT等）
    * @param textcolor 文字色
    * @param shadowcolor 影色
    */
   public static void drawString(Graphics g, String str, int x, int y, int anchor, int textcolor, int shadowcolor) {
	   // Unlike string2image, the text is drawn at (x+1, y+1), so it lands one pixel right of and
	   // below the given point, and the outline spans x to x+2 and y to y+2.
	   g.setColor(shadowcolor);
	   g.drawString(str, x    , y    , anchor);
	   g.drawString(str, x    , y + 1, anchor);
	   g.drawString(str, x    , y + 2, anchor);
	   g.drawString(str, x + 1, y    , anchor);
	   g.drawString(str, x + 1, y + 2, anchor);
	   g.drawString(str, x + 2, y    , anchor);
	   g.drawString(str, x + 2, y + 1, anchor);
	   g.drawString(str, x + 2, y + 2, anchor);
	   g.setColor(textcolor);
	   g.drawString(str, x + 1, y + 1, anchor);
   }
   
}
