/*
 * Encrypts and decrypts packet bodies with single DES in ECB mode, building a new cipher on each
 * call so the current packet.key is always used.
 */
package fenlerex;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 包体的DES加密解密(DES/ECB/PKCS5Padding)，密钥为packet.key的MD5摘要的前8个字节，每次使用时读取配置
 */
public class DESHelper {

	public byte[] encrypt(byte[] data) throws Exception {
		return getCipher(Cipher.ENCRYPT_MODE).doFinal(data);
	}

	public byte[] decrypt(byte[] data) throws Exception {
		return getCipher(Cipher.DECRYPT_MODE).doFinal(data);
	}

	private Cipher getCipher(int mode) throws Exception {
		// MD5 yields 16 bytes and the first 8 become the DES key. A missing packet.key makes
		// getMD5 throw before any cipher is built.
		byte[] key = Arrays.copyOf(SecurityHelper.getMD5(Configuration.getString("packet.key")), 8);
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "DES"));
		return cipher;
	}
}
