/*
 * Acts as a static front over a replaceable Logger2, which starts as an AndroidLogger and can be
 * swapped with setLogger for every later call. Each tag is prefixed with "Col_", and the untagged
 * methods use the default tag field. Method names do not match levels: logInfo, logInfoTagged and
 * logTagged send at debug level, logDebug, logDebugTagged and logError send at error level, and
 * logWarnTagged sends at info level.
 */
package app.util2;

import logging.AndroidLogger;
import logging.Logger2;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public class LogUtils {
    static String tag = "ALog Wallpaper";

    private static Logger2 logger = new AndroidLogger();

    public LogUtils() {
    }

    public static void logInfo( String content) {
        logger.debug("Col_" + tag, content);
    }

    public static void logInfoTagged( String tag, String content) {
        logger.debug("Col_" + tag, content);
    }


    public static void logDebug( String content) {
        logger.error("Col_" + tag, content);
    }

    public static void logDebugTagged( String tag, String content) {
        logger.error("Col_" + tag, content);
    }


    /**
     * The formatted throwable follows the message after a newline, so a null or filtered throwable
     * leaves only a trailing newline.
     */
    public static void logError( String tag, String errContent, Throwable throwable) {
        logger.error("Col_" + tag, errContent + "\n" + formatThrowable(throwable));
    }

    /**
     * Returns "" for null, and also returns "" when any throwable in the cause chain is an
     * UnknownHostException, which drops the stack trace entirely. Otherwise the result is the
     * message on its own line followed by the full printed stack trace.
     */
    private static String formatThrowable( Throwable throwable) {
        if (throwable == null) {
            return "";
        } else {
            for(Throwable t = throwable; t != null; t = t.getCause()) {
                if (t instanceof UnknownHostException) {
                    return "";
                }
            }

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            sw.write(throwable.getMessage() + "\n");
            throwable.printStackTrace(pw);
            pw.flush();
            return sw.toString();
        }
    }

    public static void logTagged( String tag, String content) {
        logger.debug("Col_" + tag, content);
    }

    public static void setLogger(Logger2 _logger) {
        logger = _logger;
    }

    public static void logWarnTagged( String tag, String content) {

        logger.info("Col_" + tag, content);
    }
}
