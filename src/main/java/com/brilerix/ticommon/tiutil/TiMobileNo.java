/*
 * Accepts numbers from 13000000000 to 18999999999 inclusive; 12999999999 returns false.
 */
package com.brilerix.ticommon.tiutil;

public class TiMobileNo {
	public static boolean isVaild(long mobileNo) {
		if ((mobileNo >= 13000000000L) && (mobileNo <= 18999999999L)) {
			return true;
		} else {
			return false;
		}
	}
}
