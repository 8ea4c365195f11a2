package br.com.alvonia.ppcomp;

import android.util.Log;

/**
 * Writes through android.util.Log, with the logger's name as tag.
 */
public class Logger {

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void debug(String msg) {
        Log.d(name, msg);
    }

    /**
     * Each "{}" in format is replaced with the next argument.
     */
    public void info(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0)
                break;
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        Log.i(name, sb.append(format.substring(from)).toString());
    }
}
