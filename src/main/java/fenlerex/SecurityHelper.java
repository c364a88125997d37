/*
 * Hashes text, taken as GBK bytes, with MD5; DESHelper derives its key this way.
 */
package fenlerex;

import java.security.MessageDigest;

public class SecurityHelper {

	/**
	 * 文本GBK字节的MD5摘要，16个字节
	 */
	public static byte[] getMD5(String text) throws Exception {
		return MessageDigest.getInstance("MD5").digest(text.getBytes("GBK"));
	}
}
