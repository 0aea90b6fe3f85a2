package net.lanbenex.epii.mscripter.core;

import java.util.Enumeration;
import java.util.Hashtable;

class Alias{
	Hashtable hash;
	
	public Alias(){
		hash = new Hashtable();
	}
	
	public void set(String before, String after){
		hash.put(before, after);
	}
	
	/**
	 * Replaces keys found outside double-quoted text. Scanning resumes after the inserted text,
	 * so a value that holds a key is not replaced again. Hashtable order decides which key wins
	 * when several match at one position.
	 */
	public String resolve(String input){
		boolean literal = false;
		loop: for(int i = 0; i < input.length(); i++){
			if(input.charAt(i) == '"'){
				literal = !literal;
			}else if(!literal){
				for(Enumeration e = hash.keys(); e.hasMoreElements();){
					String before = (String)e.nextElement();
					if(input.startsWith(before, i)){
						String after = (String)hash.get(before);
						input = new StringBuffer().append(input.substring(0, i)).append(after).append(input.substring(i+before.length())).toString();
						i += after.length() - 1;
						continue loop;
					}
				}
			}
		}
		return input;
	}
	
	/**
	 * Replaces whole arguments in place, keeping a leading $ or %. Empty arguments and unknown
	 * names are left unchanged.
	 */
	public String[] resolve(String[] args){
		for(int i = 0; i < args.length; i++){
			if(args[i].length() >=1){
				String prefix = "";
				String result;
				if(args[i].charAt(0) == '$' || args[i].charAt(0) == '%'){
					result = (String)hash.get(args[i].substring(1));
					prefix = String.valueOf(args[i].charAt(0));
				}else{
					result = (String)hash.get(args[i]);
				}
				if(result!=null) args[i] = new StringBuffer().append(prefix).append(result).toString();
			}
		}
		return args;
	}
}
