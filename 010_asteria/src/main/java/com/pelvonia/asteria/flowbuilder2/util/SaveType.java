/*
 * Maps the save-mode names always, never, notNull and notDefault to the constants 0 to 3; an
 * unknown name falls back to ALWAYS.
 */
package com.pelvonia.asteria.flowbuilder2.util;

/**
 * 저장 방법 타입
 */
public class SaveType {
	public static final int ALWAYS = 0;
	public static final int NEVER = 1;
	public static final int NOT_NULL = 2;
	public static final int NOT_DEFAULT = 3;

	private static final String[] SAVE_STR = {"always", "never", "notNull", "notDefault"};

	public static int strToSaveType(String s) {
		for (int i = 0; i < SAVE_STR.length; i++) {
			if (s.equals(SAVE_STR[i])) {
				return i;	
			}
		}
		return ALWAYS;
	}
	
}
