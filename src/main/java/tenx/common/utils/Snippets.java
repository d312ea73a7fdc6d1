package tenx.common.utils;

/**
 * Argument checks that throw with the caller's message.
 */
public class Snippets {

	public static void ThrowIfNull(Object value, String message) {
		if (value == null) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void ThrowIfNullOrEmptyString(String value, String message) {
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
	}
}
