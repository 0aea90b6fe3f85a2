/*
 * Reads a Reader into a fixed-size char buffer and returns it one line at a time, counting lines.
 * The constructor fills the buffer once. readLine scans from bufIndex to the end of the buffer and
 * calls fillBuffer whenever the buffer runs out, until isEOF is set.
 */
package net.lanbenex.epii.mscripter;

import java.io.IOException;
import java.io.Reader;

// 行単位で読み込むためのバッファ付きリーダー
public class BufferedLineReader {

	private static final int DEFAULT_BUFFER_SIZE = 8192; // 8K 文字

	private boolean isEOF;
	/**
	 * Number of the next line that readLine will return. It starts at 1 and is always one past the
	 * line just read.
	 */
	private int lineNumber;

	private Reader input;

	private int bufSize;
	private int bufIndex;
	private char[] buf;

	public BufferedLineReader(Reader input) {
		this(input, DEFAULT_BUFFER_SIZE);
	}

	public BufferedLineReader(Reader input, int bufferSize) {
		isEOF = false;
		lineNumber = 1;
		this.input = input;
		bufSize = bufferSize;
		buf = new char[bufSize];
		try {
			fillBuffer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void skipTo(int targetLine) throws IOException, IllegalArgumentException {
		if (targetLine < lineNumber)
			throw new IllegalArgumentException();
		// Stops when lineNumber reaches targetLine - 1. Running out of input first throws
		// IllegalArgumentException.
		while (lineNumber < targetLine - 1) {
			if (readLine() == null)
				throw new IllegalArgumentException();
		}
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void skipLine() throws IOException {
		readLine(false);
	}

	public String readLine() throws IOException {
		return readLine(true);
	}

	/**
	 * A line ends at LF and every CR is dropped, so CRLF and LF both work. At end of stream the
	 * pending text is returned once, even if it is empty: "a" followed by LF gives "a", then "",
	 * then null.
	 */
	public String readLine(boolean storeBuffer) throws IOException {
		if (isEOF)
			return null;
		StringBuffer sb = new StringBuffer();
		while (true) {
			int i = bufIndex;
			while (i < bufSize) {
				if (buf[i] == '\r') {
					// CR は読み飛ばす
				} else if (buf[i] == '\n') {
					bufIndex = i + 1;
					lineNumber++;
					return (storeBuffer) ? sb.toString() : null;
				} else {
					if (storeBuffer)
						sb.append(buf[i]);
				}
				i++;
			}
			fillBuffer();
			if (isEOF) {
				lineNumber++;
				return (storeBuffer) ? sb.toString() : null;
			}
		}
	}

	// 読み込んだ文字はバッファの末尾に詰めて配置する
	private void fillBuffer() throws IOException {
		int len = input.read(buf, 0, bufSize);
		if (len == -1) {
			isEOF = true;
			return;
		}
		// A short read is moved to the end of a new buffer, so readLine's scan up to bufSize sees
		// only the new chars. For example, 100 chars read into 8192 land at 8092..8191, with
		// bufIndex set to 8092.
		if (len == bufSize)
			bufIndex = 0;
		else {
			char[] newbuf = new char[bufSize];
			for (int i = 0; i < len; i++)
				newbuf[bufSize - len + i] = buf[i];
			buf = newbuf;
			bufIndex = bufSize - len;
		}
	}

	public void close() throws IOException {
		input.close();
	}
}
