// Part of the sign-in stand-ins: reads the local accounts of social_accounts.properties.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LocalAccounts {

	public static String get(String key) {
		Properties props = new Properties();
		try (InputStream in = LocalAccounts.class.getResourceAsStream("/social_accounts.properties")) {
			if (in != null) props.load(in);
		} catch (IOException e) {
			return null;
		}
		return props.getProperty(key);
	}
}
