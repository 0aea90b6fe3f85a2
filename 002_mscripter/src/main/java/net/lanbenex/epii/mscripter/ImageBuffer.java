/*
 * Keeps one shared, least-recently-used cache of encoded image bytes keyed by normalised path, and
 * decodes a new Image on every hit. createImage reads a stream fully, stores the bytes through add
 * and decodes them. get serves later requests for the same path.
 */
package net.lanbenex.epii.mscripter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

class ImageBuffer {

	/**
	 * Cache capacity. With the default of 0, add evicts each entry at once, so get misses until
	 * image_buffer_count is set.
	 */
	static public int MAX_STORE_IMAGE = 0;
	private static final ImageBuffer imageBuffer = new ImageBuffer();

	class ImageElement {
		String path;
		byte[] bytes;
		ImageElement(final String path, final byte[] bytes) {
			this.path = path;
			this.bytes = bytes;
		}
	}

	private Vector images = new Vector(); //[0]が最も古い

	private ImageBuffer() {
	}

	public static ImageBuffer getImageBuffer() {
		return imageBuffer;
	}

	// \ を / に変換し、先頭の / を取り除く
	private String cleanPath(String s) {
		// 念のため\を/に変換し、前後空白除去
		String d = s.replace('\\', '/').trim();
		// Every leading slash is stripped, so " \img\a.png " and "/img/a.png" both become
		// "img/a.png".
		for (; d.length() > 0; d = d.substring(1))
			if (d.charAt(0) != '/' && d.charAt(0) != '\\')
				break;
		return d;
	}

	protected void add(String s, final byte[] b) {
		final String d = cleanPath(s);
		// There is no duplicate check: the same path can be stored twice, and get finds the older
		// copy first.
		images.addElement(new ImageElement(d, b));
		while (images.size() > MAX_STORE_IMAGE)
			// pop_front
			images.removeElementAt(0);
	}

	public Image get(String s) {

		final String d = cleanPath(s);
		for (int i=0; i < images.size(); i++) {
			final ImageElement ie = (ImageElement)images.elementAt(i);
			// パスが一致すれば最新に移動し、デコードして返す
			if (ie.path.compareTo(d) == 0) {
				// Moving a hit to the end marks it newest, so add evicts the least recently used
				// entry from index 0. A decode failure returns null, the same as a miss.
				images.removeElementAt(i);
				images.addElement(ie);
				try {
					return Image.createImage(ie.bytes, 0, ie.bytes.length);
				} catch(Exception f) {
					return null;
				}
			}
		}
		// これはキャッシュから発見できなかった
		return null;
	}

	// 画像なのでバイナリデータ
	public Image createImage(final String path, final InputStream is)
								throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Read to the end of the stream: available() is 0 while network data is still on its way.
		final byte[] buf = new byte[4096];
		for(int n; (n = is.read(buf)) != -1; )
			baos.write(buf, 0, n);
		final byte[] b = baos.toByteArray();
		baos.close();
		baos = null;
		is.close();
		add(path, b);
		return Image.createImage(b, 0, b.length);
	}
}
