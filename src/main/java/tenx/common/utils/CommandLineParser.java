package tenx.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads options written as "-h", "-help" or "--read /a/b". The key is the word without its dashes;
 * the value is the next argument, or null when there is none or it is itself an option.
 */
public class CommandLineParser {

	private final Map<String, String> _options = new HashMap<String, String>();

	public CommandLineParser(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-")) {
				String value = null;
				if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
					value = args[i + 1];
				}
				_options.put(args[i].replaceFirst("^-+", ""), value);
			}
		}
	}

	public boolean noArguments() {
		return _options.isEmpty();
	}

	public boolean containsKey(String name) {
		return _options.containsKey(name);
	}

	public String getValue(String name) {
		return _options.get(name);
	}
}
