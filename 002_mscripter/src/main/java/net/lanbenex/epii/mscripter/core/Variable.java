/*
 * Sparse table of script variables keyed by integer index, where any index not stored reads as the
 * initializer. set removes an entry whenever the value equals the initializer, so only non-default
 * values are kept. toString and getHashtable walk a fixed index range in order and skip defaults.
 */
package net.lanbenex.epii.mscripter.core;

import java.util.Hashtable;

/**
 * シナリオで使用される変数をすべて定義するクラス。
 */
public class Variable {
	
	private MScripter ms;
	private Object initializer;
	private Hashtable vars;
	
	public Variable(MScripter ms, Object init) {
		vars = new Hashtable();
		this.ms = ms;
		this.initializer = init;
	}
	
	public void set(int index, Object value) {
		// value must not be null, because equals is called on it.
		if (value.equals(initializer)) {
			vars.remove(new Integer(index));
		} else {
			vars.put(new Integer(index), value);
		}
	}
	
	public Object get(int index) {
		Object value = vars.get(new Integer(index));
		return (value == null) ? initializer : value;
	}
	
	public String toString() {
		StringBuffer r = new StringBuffer();
		// Only indices 0 to 999 are listed. An entry looks like '5=abc,' and the trailing comma is
		// kept.
		for (int i = 0; i < 1000; i++) {
			Object value = vars.get(new Integer(i));
			if (value == null || value.equals(initializer)) {
				continue;
			}
			
			r.append(String.valueOf(i) + "=");
			r.append(value);
			r.append(',');
		}
		return r.toString();
	}
	
	/**
	 * The local range is 0 to 199 and the global range is 200 to 999. The end index is exclusive,
	 * and keys and values come back as strings.
	 */
	public Hashtable getHashtableLocal() {
		return getHashtable(0, 200);
	}
	public Hashtable getHashtableGlobal() {
		return getHashtable(200, 1000);
	}
	public Hashtable getHashtable(int s, int e) {
		Hashtable r = new Hashtable();
		for (int i = s; i < e; i++) {
			Object value = vars.get(new Integer(i));
			if (value == null || value.equals(initializer)) {
				continue;
			}
			
			r.put(String.valueOf(i), String.valueOf(value));
		}
		return r;
	}
	
}
