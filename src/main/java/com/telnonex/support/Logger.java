/*
 * Provides two logging paths that both end in LogRenderer.sendLogMessage. The first is static
 * MATLAB and audio sample lines, filtered by one global level. The second is per-class Logger
 * instances, each filtered by its own level. Instances are cached by class name. On creation, and
 * again after each loadProperties call, a logger takes the level of the last regex in the ordered
 * config map that finds a match in its name. The static block installs the defaults, and
 * properties files add or replace patterns.
 */
package com.telnonex.support;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Logger {
    /** this is the global default, but certain packages/classes/loggers can be finer */
    private static Level logLevel = Level.LOG_LEVEL_VERBOSE;

    /**
     * Switches for the logMatlab and logGreat families; while false those methods build and send
     * nothing.
     */
    private static boolean matlabEnabled = false;
    private static boolean greatEnabled = false;
    /**
     * Running sample time in seconds, shared by the MATLAB and audio lines; addMatlabTime feeds it
     * microseconds and nothing here resets it.
     */
    private static double matlabSampleTime = 0;

    /**
     * Keyed by full class name; getLogger creates each entry once, and loadProperties walks the
     * map to reapply config.
     */
    private static final Map<String, Logger> loggers = new HashMap<String, Logger>();
    /**
     * Maps a pattern string to {compiled Pattern, Level}; insertion order matters because
     * checkConfig lets the last matching entry win.
     */
    private static final LinkedHashMap<String, Object[]> config = new LinkedHashMap<String, Object[]>();

    private static final boolean DEBUG = false;

    static {
        // set up default provisions
        put(config, "com\\.telnonex", Level.LOG_LEVEL_INFO);
        // Because it is added later, this overrides the broader "com\.telnonex" entry for ids
        // under com.telnonex.core.
        put(config, "com\\.telnonex\\.core", Level.LOG_LEVEL_WARNING);
        put(config, "com\\.telnonex\\.motionlib", Level.LOG_LEVEL_WARNING);
        put(config, "com\\.telnonex\\.activitystorage\\.db", Level.LOG_LEVEL_DEBUG);
        put(config, "com\\.telnonex\\.location", Level.LOG_LEVEL_DEBUG);
        put(config, "com\\.telnonex\\.applications\\.mxaeservice\\.ipc", Level.LOG_LEVEL_WARNING);

        // band specific logging
        put(config, "com\\.telnonex\\.synchromesh", Level.LOG_LEVEL_DEBUG);
        put(config, "com\\.telnonex\\.bandito", Level.LOG_LEVEL_DEBUG);
        put(config, "com\\.telnonex\\.activeband", Level.LOG_LEVEL_DEBUG);
        put(config, "com\\.telnonex\\.bandwireless", Level.LOG_LEVEL_DEBUG);

        put(config, "com\\.telnonex\\.hareband", Level.LOG_LEVEL_DEBUG);
        put(config, "com\\.telnonex\\.hsos", Level.LOG_LEVEL_DEBUG);
        put(config, "com\\.fullpower\\.types\\.band\\.*", Level.LOG_LEVEL_DEBUG);
    }

    /** use this if encrypted logging is desired */
    public static void setEncryptLog(boolean encrypt) {
        // These static settings live in LogRenderer; the methods here only forward to it.
        LogRenderer.setEncryptLog(encrypt);
    }

    /** use this to dump to a specific file */
    public static void setLogFileName(String logFileName) {
        LogRenderer.setLogFileName(logFileName);
    }

    public static void setLogFileNameToDefault() {
        LogRenderer.setLogFileNameToDefault();
    }

    /** if a particular log file is open, it returns true */
    public static boolean isLogFileOpen() {
        return LogRenderer.isLogFileOpen();
    }

    private static final StringBuilder sb = new StringBuilder();
    /**
     * Synchronized because every call reuses the one static builder, which is cleared before and
     * after use so no text carries between calls; a null throwable returns msg unchanged.
     */
    private static synchronized String composeFullMessage(String msg, Throwable t) {
        sb.setLength(0);
        sb.append(msg);
        if (t != null)  {
            sb.append(getStackTrace(t));
        }

        String fullMsg = sb.toString();
        sb.setLength(0);
        return fullMsg;
    }

    private static void logMessage(String tag, String content, Level level) {
        // Uses the level's own colour as the background.
        logMessage(tag, content, level.getColor(), level);
    }


    /**
     * logs the message if its level passes the global log level
     */
    private static void logMessage(String tag, String content, Color bgColor, Level level) {
        // Passes when the global threshold is at or below the message level: with the default
        // VERBOSE (13) a MATLAB (13) line passes, while setLogLevel(LOG_LEVEL_NONE) (100) blocks
        // every level; null content is dropped.
        if (content != null && logLevel.getLevel() <= level.getLevel()) {
            LogRenderer.sendLogMessage(tag, content, bgColor);
        }
    }

    public static void enableMatlabOutput(boolean state) {
        matlabEnabled = state;
    }
    /**
     * Sends "lines" as the only data item, so the output ends in |id|lines; the plain logMatlabIf
     * sends an empty item, ending in |id|.
     */
    public static void logMatlabLines(String module, String id) {
        if (matlabEnabled) {
            logMatlab(module, id, new Object[]{"lines"});
        }
    }
    public static void logMatlabIf(boolean cond, String module, String id) {
        if (matlabEnabled && cond) {
            logMatlab(module, id, new Object[]{""});
        }
    }
    public static void logMatlabIf(boolean cond, String module, String id, Object[] data) {
        if (matlabEnabled && cond) {
            logMatlab(module, id, data);
        }
    }
    public static void logMatlabLinesIf(boolean cond, String module, String id) {
        if (matlabEnabled && cond) {
            logMatlab(module, id, new Object[]{"lines"});
        }
    }
    /**
     * Builds |MATLAB|module|time|id|a,b,c by calling toString on each data item, so data and every
     * item must be non-null; e.g. {1, 2.5} ends in |id|1,2.5.
     */
    public static void logMatlab(String module, String id, Object[] data) {
        if (matlabEnabled) {
            StringBuffer matlabString = new StringBuffer(128);
            matlabString.append("|MATLAB|");
            matlabString.append(module);
            matlabString.append('|');
            matlabString.append(formatUSecTime(matlabSampleTime));
            matlabString.append('|');
            matlabString.append(id);
            matlabString.append('|');
            int numArgs = data.length;
            for (int i=0; i<numArgs; ++i) {
                matlabString.append(data[i].toString());
                matlabString.append(',');
            }
            // Drops the comma left after the last item; an empty array leaves the line ending at
            // the bar after id.
            if (numArgs>0) {
                matlabString.setLength(matlabString.length()-1);
            }
            // Sent with a fixed tag at the MATLAB level, so only the global level filters it,
            // never a per-class one.
            logMessage("Fullpower", matlabString.toString(), Level.LOG_LEVEL_MATLAB);
        }
    }


    // for generating great audio output
    public static void enableGreatOutput(boolean state) {
        greatEnabled = state;
    }
    public static void logGreatLines(String id) {
        if (greatEnabled) {
            logGreat(id, new Object[]{"lines"});
        }
    }
    public static void logGreatIf(boolean cond, String id) {
        if (greatEnabled && cond) {
            logGreat(id, new Object[]{""});
        }
    }
    public static void logGreatIf(boolean cond, String id, Object[] data) {
        if (greatEnabled && cond) {
            logGreat(id, data);
        }
    }
    public static void logGreatLinesIf(boolean cond, String id) {
        if (greatEnabled && cond) {
            logGreat(id, new Object[]{"lines"});
        }
    }
    /**
     * Same layout as logMatlab, but with AUDIO in the module slot: |MATLAB|AUDIO|time|id|data.
     */
    public static void logGreat(String id, Object[] data) {
        if (greatEnabled) {
            StringBuffer greatString = new StringBuffer(128);
            greatString.append("|MATLAB|AUDIO|");
            greatString.append(formatUSecTime(matlabSampleTime));
            greatString.append('|');
            greatString.append(id);
            greatString.append('|');
            int numArgs = data.length;
            for (int i=0; i<numArgs; ++i) {
                greatString.append(data[i].toString());
                greatString.append(',');
            }
            if (numArgs>0) {
                greatString.setLength(greatString.length()-1);
            }
            logMessage("Fullpower", greatString.toString(), Level.LOG_LEVEL_MATLAB);
        }
    }

    /**
     * Callers in this class pass matlabSampleTime, which holds seconds; 6 is passed as the
     * decimal-count argument.
     */
    public static String formatUSecTime(double dUSecs) {
        String timeStampSecs;
        timeStampSecs = LogRenderer.format(dUSecs, 6);
        return timeStampSecs;
    }

    /**
     * Audio and MATLAB output share one clock, so advancing either advances both.
     */
    public static void addGreatTime(int nUSecsTotal) {
        addMatlabTime(nUSecsTotal);
    }

    public static void addMatlabTime(int nUSecsTotal) {
        // Converts microseconds to seconds and accumulates: adding 1500 twice moves the time from
        // 0 to 0.003.
        matlabSampleTime += ((double)nUSecsTotal) * 1.0e-6;
    }

    public static double getGreatTime() {
        return getMatlabTime();
    }

    private static double getMatlabTime() {
        return matlabSampleTime;
    }

    /**
     * Affects only the static path through logMessage; Logger instances compare against their own
     * level instead.
     */
    public static void setLogLevel(Level level) {
        logLevel = level;
    }


    /**
     * These formatting helpers pass their arguments to LogRenderer unchanged.
     */
    public static String format(int nValue, int nMinChars) {
        String sFormat;
        sFormat = LogRenderer.format(nValue, nMinChars);
        return sFormat;
    }

    public static String format(double dValue, int nSignificantDec) {
        String sFormat;
        sFormat = LogRenderer.format(dValue, nSignificantDec);
        return sFormat;
    }

    public static String format(double dValue, int nSigDecimals, int nMinWholeChars) {
        String sFormat;
        sFormat = LogRenderer.format(dValue, nSigDecimals, nMinWholeChars);
        return sFormat;
    }



    /**
     * Prefixes a newline so the trace starts on its own line after the message; null gives an
     * empty string.
     */
    private static String getStackTrace(final Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return "\n" + sw.toString();
    }

    private static void put(Map<String, Object[]> map, String pattern, Level level) {
        // Compiles eagerly, so a bad pattern fails here. The pattern and its level are stored in
        // one array that checkConfig unpacks by index 0 and 1.
        map.put(pattern, new Object[] {Pattern.compile(pattern), level});
    }
    
    /**
     * Higher numbers are more severe; VERBOSE and MATLAB share 13, so each passes wherever the
     * other does.
     */
    public enum Level {
        LOG_LEVEL_VERBOSE(13, Color.PLAIN, "VERBOSE"),
        LOG_LEVEL_MATLAB(13, Color.MATLAB, "MATLAB"),
        LOG_LEVEL_DEBUG(14, Color.DEBUG, "DEBUG"),
        LOG_LEVEL_INFO(15, Color.INFO, "INFO"),
        LOG_LEVEL_WARNING(16, Color.WARNING, "WARN"),
        LOG_LEVEL_ERROR(17, Color.ERROR, "ERROR"),
        LOG_LEVEL_PLAIN(18, Color.PLAIN, "PLAIN"),
        LOG_LEVEL_NONE(100, Color.PLAIN, "NONE");


        private final int level_;
        private final Color color_;
        private final String id_;

        private Level(int l, Color c, String id) {
            level_ = l;
            color_ = c;
            id_ = id;
        }

        /**
         * Compares against the short id ignoring case, so "debug" or "Warn" work, but "warning"
         * throws IllegalArgumentException because the id is WARN.
         */
        public static Level getLevel(String id) {
            for (Level l : Level.values()) {
                if (id.equalsIgnoreCase(l.id_)) return l;
            }
            throw new IllegalArgumentException(id);
        }

        /**
         * Returns the first constant with that number in declaration order, so 13 yields VERBOSE
         * rather than MATLAB; an unmatched number also yields VERBOSE.
         */
        public static Level getLevel(int logLevel) {
            Level result = LOG_LEVEL_VERBOSE;
            for (Level l : Level.values()) {
                if (l.getLevel() == logLevel) {
                    result = l;
                    break;
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return id_.toString();
        }

        public Color getColor() {
            return color_;
        }

        public int getLevel() {
            return level_;
        }

        public String getId() {
            return id_;
        }
    }

    /**
     * Each colour prints as its one-letter symbol through toString.
     */
    public enum Color {
        ERROR(0xFF7F0000, "E"),
        WARNING(0xFFC0C000, "W"),
        INFO(0xFF00007F, "I"),
        DEBUG(0xFF007FC0, "D"),
        MATLAB(0xFF000000, "M"),
        PLAIN(0xFFFFFFFF, "P");
        private final int code_;
        private final String symbol_;

        private Color(int c, String s) {
            code_ = c;
            symbol_ = s;
        }
        
        public String toString() {
            return symbol_;
        }

    }

    /**
     * The level chosen by checkConfig, or VERBOSE if no config pattern has matched this logger's
     * id.
     */
    public Level getLevel() {
        return level;
    }

    /**
     * Creates a logger only on the first request for an id, and later requests get the cached one
     * with the tag it was made with. So getLogger(clazz, extra) called again for the same class
     * with a different extra returns the first tag.
     */
    private static Logger getLogger(String id, String tag) {
        Logger logger = loggers.get(id);
        if (logger == null) {
            logger = new Logger(id, tag);
            loggers.put(id, logger);
        }
        return logger;
    }

    /**
     * "com.telnonex.support.Logger" becomes "Logger{com.telnonex.support}". A name with no dots
     * is returned unchanged.
     */
    private static String getTrimmedName(String name) {
        // The split argument is a regex, so the dot is escaped to split on literal dots.
        String[] parts = name.split("\\.");
        String result = parts[parts.length - 1];
        if (parts.length > 1) {
            String extra = "";
            // Joins every part but the last with dots inside braces.
            for (int i = 0; i < parts.length -1; i++) {
                if (extra.length() == 0) {
                    extra = "{";
                }
                else {
                    extra += ".";
                }
                extra += parts[i];
            }
            result += extra + "}";
        }
        return result;
    }

    public static Logger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName(), getTrimmedName(clazz.getName()));
    }

    public static Logger getLogger(Class<?> clazz, String extra) {
        // The id stays the bare class name so config patterns match it; only the tag carries the
        // extra suffix.
        return getLogger(clazz.getName(), getTrimmedName(clazz.getName()) + "." + extra);
    }

    private final String id;
    private final String tag;
    /**
     * Starts at VERBOSE, so a logger that no pattern matches logs everything.
     */
    private Level level = Level.LOG_LEVEL_VERBOSE;

    private Logger(String id, String tag) {
        this.id = id;
        this.tag = tag;
        // Config is applied at construction; patterns loaded later reach this logger only through
        // the reapply loop in loadProperties.
        checkConfig();
    }

    /**
     * Keeps the last entry whose regex finds a match anywhere in the id, since find is unanchored.
     * For com.telnonex.core.X, both the INFO and the WARNING core entries match, and WARNING wins
     * by order. No match leaves the current level as it is.
     */
    private void checkConfig() {
        Level level = null;
        for (Map.Entry<String, Object[]> entry :  config.entrySet()) {
            Pattern pattern = (Pattern)entry.getValue()[0];
            Level levelOfPattern = (Level)entry.getValue()[1];
            if (pattern.matcher(id).find()) {
                level = levelOfPattern;
                String patternId = entry.getKey();
            }
        }
        if (level != null && level != this.level) {
            this.level = level;
        }
    }

    /**
     * Loads a properties file on the classpath or file system.
     * Used to set or adjust default log levels of different entities.
     * For example, a properties file might have this:
     * <tt>com.telnonex.activestorage.db=debug</tt>
     * <p>
     * This method should be called before loggers are used. Config can be added
     * afterward, but the Logger.id must match the regular expression pattern.
     * The character <tt>*</tt> can be used as a wild card, and <tt>.</tt> dot
     * has no special meaning inside the pattern and always matches <tt>.</tt>
     * dot exactly in the key.
     *
     * @param fileName
     *            name of file on classpath or file system
     * @return <tt>true</tt> on success, <tt>false</tt> on failure
     */
    public static boolean loadProperties(String fileName) {
        boolean success = false;
        // The classpath is tried first; the name is opened as a file only when no such resource
        // exists.
        InputStream in = Logger.class.getClassLoader().getResourceAsStream(fileName);
        if (in == null) {
            try {
                in = new FileInputStream(fileName);
            }
            catch (Exception e) {
                System.err.println("Failed to find " + fileName + " on classpath or file system.");
                return success;
            }
        }
        try {
            try {
                loadProperties(in);
                success = true;
            }
            catch (Exception e) {
                // Parse failures are printed and reported as false rather than thrown.
                e.printStackTrace();
            }
        }
        finally {
            try {
                // Once opened, the stream is closed on every path; errors from close are ignored.
                in.close();
            }
            catch (Exception ignore) {}
        }
        return success;
    }

    public static void loadProperties(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        // New entries are collected locally and merged only after the whole stream parses, so a
        // bad line leaves the live config unchanged.
        LinkedHashMap<String, Object[]> config = new LinkedHashMap<String, Object[]>();

        try {
            String key;
            String val;
            String line;
            int eq, lineNum = 0;
            while ((line = reader.readLine()) != null) {
                lineNum = lineNum + 1;
                line = line.trim();
                if (line.length() == 0)
                    continue;
                if (line.startsWith("#"))
                    continue;
                eq = line.indexOf('=');
                // Rejects lines with no '=' (index -1) and lines whose key is empty because '='
                // comes first (index 0).
                if (eq < 1) {
                    throw new Exception("Error on line " + lineNum + ", not of form <key>=<value>");
                }
                key = line.substring(0, eq).trim();
                // The value is trimmed so spaces around the '=' are allowed.
                val = line.substring(eq + 1).trim();
                try {
                    String pattern = key;
                    // Dots are escaped before '*' is expanded, so the dot that '*' introduces
                    // stays a wildcard: com.telnonex.* becomes com\.telnonex\..*.
                    pattern = pattern.replace(".", "\\.");
                    pattern = pattern.replace("*", ".*");
                    // The level is resolved before put compiles the pattern, so an unknown level
                    // is reported even when the key is also invalid.
                    put(config, pattern, Level.getLevel(val));
                }
                catch (PatternSyntaxException pse) {
                    // This catch must precede the IllegalArgumentException one because
                    // PatternSyntaxException is its subclass.
                    throw new Exception("Error on line " + lineNum + ", invalid pattern '" + key + "'");
                }
                catch (IllegalArgumentException iae) {
                    throw new Exception("Error on line " + lineNum + ", unknown log level '" + val + "' must be one of: " + Arrays.asList(Level.values()));
                }
                catch (Exception e) {
                    throw new Exception("Error on line " + lineNum + ": " + e.getClass().getSimpleName() + " " + e.getMessage());
                }
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
            // Non-I/O errors, including the line-numbered ones above, reach the caller as
            // IOException.
            throw new IOException(e.getMessage(), e);
        }
        finally {
            // Closing the reader also closes the caller's stream.
            reader.close();
        }

        // replace configed keys with the same name
        for (String key : config.keySet()) {
            // Keys are removed first because putting an existing key keeps its old LinkedHashMap
            // position. Removing them moves reloaded patterns to the end, where they take
            // precedence.
            Logger.config.remove(key);
        }

        // add all the new config
        Logger.config.putAll(config);

        // update the loggers with the new config
        for (String key : loggers.keySet()) {
            // Every existing logger re-runs checkConfig against the merged map; a logger that no
            // pattern matches keeps its level.
            loggers.get(key).checkConfig();
        }
    }

    private final void logAtLevel(Level level, Color color, String msg, Object... o) {
        // Only this logger's level is checked here, not the global logLevel.
        if (level.level_ >= this.level.level_) {
            try {
                if (o != null && o.length > 0) {
                    // A single Throwable argument appends its stack trace instead of formatting,
                    // and any other arguments go to String.format. With no arguments msg is sent
                    // as is, so a literal % needs no escaping.
                    if (o.length == 1 && o[0] instanceof Throwable) {
                        msg = composeFullMessage(msg, (Throwable) o[0]);
                    }
                    else {
                        msg = String.format(msg, o);
                    }
                }
            }
            catch (Exception e) {
                // A bad format string or bad arguments are reported on stderr, and the unformatted
                // message is still sent.
                System.err.println("Formatting exception on msg: " + msg + "\n   " + e.getMessage());
                e.printStackTrace();
            }
            // we pass only the msg and tag here because our tag string carries extra information along
            LogRenderer.sendLogMessage(tag, msg, color);
        }
    }

    public void verbose(String msg, Object ... o) {
        // Verbose lines use the MATLAB colour, not the PLAIN colour of the VERBOSE level.
        logAtLevel(Level.LOG_LEVEL_VERBOSE, Color.MATLAB, msg, o);
    }

    public void debug(String msg, Object ... o) {
       logAtLevel(Level.LOG_LEVEL_DEBUG, Color.DEBUG, msg, o);
    }

    public void info(String msg, Object ... o) {
        logAtLevel(Level.LOG_LEVEL_INFO, Color.INFO, msg, o);
    }

    public void warn(String msg, Object ... o) {
        logAtLevel(Level.LOG_LEVEL_WARNING, Color.WARNING, msg, o);
    }

    public void error(String msg, Object ... o) {
        logAtLevel(Level.LOG_LEVEL_ERROR, Color.ERROR, msg, o);
    }

    public boolean isEnabled(Level level) {
        // Same test as logAtLevel, so callers can skip building costly arguments when it returns
        // false.
        return level.level_ >= this.level.level_;
    }
}
