/*
 * Collects log lines in one in-memory string. GetLogger creates a shared instance on its first
 * call and returns that same instance afterwards, and every level appends its text plus a CRLF
 * line break in the same way.
 */
package com.plugin.deliverdd.lib.logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {

    private String _logEntries;

    public static Logger GetLogger() {
        if(_logger == null){
            _logger = new Logger();
        }

        return _logger;
    }

    private static Logger _logger;
    private static String NewLine = "\r\n";

    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        // printStackTrace writes the full trace into the StringWriter, which is returned as one
        // string.
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    public Logger(){
        _logEntries = "";
    }

    public void Info(String str){
        _logEntries += str + NewLine;
    }

    public void Debug(String str){
        _logEntries += str + NewLine;
    }

    public void Error(String str){
        _logEntries += str + NewLine;
    }

    /**
     * Only the exception's message is kept, not its stack trace.
     */
    public void Error(Exception e){
        _logEntries += e.getMessage() + NewLine;
    }

}
