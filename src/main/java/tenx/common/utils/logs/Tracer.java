package tenx.common.utils.logs;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.xml.DOMConfigurator;
import org.slf4j.Logger;

/**
 * Writes each message, tagged with the application, class and method, to every registered logger.
 * Which of them keep it, and where it goes, is up to the log4j XML file given to setContext.
 */
public class Tracer {

	private static final Set<Logger> _loggers = new LinkedHashSet<Logger>();
	private final String _appName;
	private final String _className;

	public Tracer(String appName, String className) {
		_appName = appName;
		_className = className;
	}

	public static void setContext(String pathToLog4jXml) {
		if (new File(pathToLog4jXml).isFile()) {
			DOMConfigurator.configure(pathToLog4jXml);
		}
	}

	public static void putLogger(Logger logger) {
		_loggers.add(logger);
	}

	public void info(String method, String message) {
		for (Logger l : _loggers) {
			l.info(format(method, message));
		}
	}

	public void debug(String method, String message) {
		for (Logger l : _loggers) {
			l.debug(format(method, message));
		}
	}

	public void error(String method, String message) {
		for (Logger l : _loggers) {
			l.error(format(method, message));
		}
	}

	public void error(String method, Exception e) {
		for (Logger l : _loggers) {
			l.error(format(method, e.toString()), e);
		}
	}

	private String format(String method, String message) {
		return "[" + _appName + "] " + _className + "." + method + ": " + message;
	}
}
