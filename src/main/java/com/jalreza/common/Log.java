/*
 * Forwards SDK log messages to android.util.Log under one tag, filtered by a static minimum level.
 * Debug calls that take a string go through outputLog, which prefixes the caller's class, method
 * and line found at a fixed stack depth. All other calls compare the level themselves and log
 * directly.
 */
package com.jalreza.common;

public final class Log
{
	private final static String TAG = "AdSdk";

	/**
	 * Uses the android.util.Log order VERBOSE < DEBUG < INFO < WARN < ERROR. A message is written
	 * when its level is at least logLevel, so at the default INFO, d and v calls produce nothing.
	 * setLogLevel(android.util.Log.DEBUG) enables d but still drops v.
	 */
	private static int logLevel = android.util.Log.INFO;

	public static int getLogLevel()
	{
		return logLevel;
	}

	public static void setLogLevel(final int level)
	{
		logLevel = level;
	}

	public static void d(final Throwable tr)
	{
		// Unlike the string overloads, this one checks the level itself and logs an empty message
		// with no caller prefix.
		if (logLevel <= DEBUG)
			android.util.Log.d(TAG, "", tr);
	}

	public static void d(final String message, final Throwable throwable)
	{
		outputLog(android.util.Log.DEBUG, message, throwable);
	}

	public static void e(final Throwable tr)
	{
		if (logLevel <= ERROR)
			android.util.Log.e(TAG, "", tr);
	}

	public static void e(final String message)
	{
		if (logLevel <= ERROR)
			android.util.Log.e(TAG, message);
	}

	public static void e(final String message, final Throwable throwable)
	{
		if (logLevel <= ERROR)
			android.util.Log.e(TAG, message, throwable);
	}

	public static void d(final String message)
	{
		outputLog(android.util.Log.DEBUG, message, null);
	}

	public static void i(final String message)
	{
		if (logLevel <= INFO)
			android.util.Log.i(TAG, message);
	}

	public static void i(final String message, final Throwable throwable)
	{
		if (logLevel <= INFO)
			android.util.Log.i(TAG, message, throwable);
	}

	public static void v(final String message)
	{
		if (logLevel <= VERBOSE)
			android.util.Log.v(TAG, message);
	}

	public static void v(final String message, final Throwable throwable)
	{
		if (logLevel <= VERBOSE)
			android.util.Log.v(TAG, message, throwable);
	}

	public static void w(final Throwable tr)
	{
		if (logLevel <= WARN)
			android.util.Log.w(TAG, tr);
	}

	public static void w(final String message, final Throwable throwable)
	{
		if (logLevel <= WARN)
			android.util.Log.w(TAG, message, throwable);
	}

	public static void w(final String message)
	{
		if (logLevel <= WARN)
			android.util.Log.w(TAG, message);
	}

	public static void i(final Throwable tr)
	{
		if (logLevel <= INFO) {
			android.util.Log.i(TAG, "", tr);
		}
	}

    /**
     * Writes a log message prefixed with the caller's location.
     *
     * @param type  log priority; only DEBUG is written
     * @param message  message text, may be null
     * @param throwable  throwable to log, may be null
     */
    private static void outputLog(final int type, String message, final Throwable throwable)
    {
        // Returns when logLevel is above DEBUG, matching the level checks in the other methods.
        if (logLevel > android.util.Log.DEBUG) return;

        if (message == null) {
            // A null message still logs the caller prefix alone.
            message = getStackTraceInfo();
        } else {
            message = getStackTraceInfo() + message;
        }

        // Only DEBUG is written. Both callers pass DEBUG, and any other type would log nothing.
        switch (type) {
            case android.util.Log.DEBUG:
                if (throwable == null) {
                    android.util.Log.d(TAG, message);
                } else {
                    android.util.Log.d(TAG, message, throwable);
                }
                break;
            default:            // nothing.
                break;
        }
    }

    /**
     * Returns the calling class, method and line number, formatted as
     * "&lt;Class#method:line&gt; ".
     */
    private static String getStackTraceInfo()
    {
        // The depth of 5 counts the frames of getStackTrace itself, this method, outputLog and
        // exactly one public d overload. Calling this from anywhere else, or adding another
        // wrapper, points it at the wrong frame.
        final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        // Fixed depth: skips the stack frames of this class to reach the caller of the public log method.
        final StackTraceElement elm = stackTraceElements[5];

        final String fullName = elm.getClassName();
        // Keeps only the text after the last dot. "com.a.B" gives "B", a nested "com.a.B$C" gives
        // "B$C", and a name without a dot stays whole because lastIndexOf returns -1.
        final String className = fullName.substring(fullName.lastIndexOf(".") + 1);

        final String methodName = elm.getMethodName();
        final int lineNumber = elm.getLineNumber();

        // Produces a prefix such as "<Foo#bar:42> ", with a trailing space before the message.
        return "<" + className + "#" + methodName + ":" + lineNumber + "> ";
    }

    private static final int DEBUG = android.util.Log.DEBUG;
    private static final int INFO = android.util.Log.INFO;
    private static final int VERBOSE = android.util.Log.VERBOSE;
    private static final int ERROR = android.util.Log.ERROR;
    private static final int WARN = android.util.Log.WARN;
}
