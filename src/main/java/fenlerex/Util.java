/*
 * Two helpers: int parsing that turns any failure into zero, and printing a line.
 */
package fenlerex;

public class Util {

	/**
	 * 字符串转换为int型，null或不是数字时返回0
	 */
	public static int strToInt(String str) {
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
			return 0;
		}
	}

	public static void formatPrintln(String info) {
		System.out.println(info);
	}
}
