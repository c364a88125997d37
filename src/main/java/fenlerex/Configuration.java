/*
 * Loads asclient.properties from the classpath root into one static table that the static getters
 * read. The table stays empty, so every key reads as null, until some code constructs a
 * Configuration, and each construction replaces the table whole.
 */
package fenlerex;

import java.io.InputStream;
import java.util.Properties;

/**
 * 读取classpath上的asclient.properties配置文件，classpath上排在前面的文件优先
 */
public class Configuration {
	private static Properties props = new Properties();

	public Configuration() {
		Properties p = new Properties();
		try {
			InputStream in = Configuration.class.getResourceAsStream("/asclient.properties");
			if (in != null) {
				p.load(in);
				in.close();
			}
		} catch (Exception ex) {
			logger.error("读取asclient.properties出错", ex);
		}
		props = p;
	}

	/**
	 * 配置项的值，没有该配置项时返回null
	 */
	public static String getString(String key) {
		return props.getProperty(key);
	}

	/**
	 * 配置项的整数值，没有该配置项或不是数字时返回0
	 */
	public static int getInt(String key) {
		// A missing key gives null, which strToInt turns into 0, as it does a value with spaces or
		// a decimal point.
		return Util.strToInt(getString(key));
	}
}
