// Stand-in for the Kingdee Cosmic platform's kd.bos.util.ExceptionUtils: the stack trace of an exception as text.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
    public static String getExceptionStackTraceMessage(Throwable t) {
        StringWriter w = new StringWriter();
        if (t != null) {
            t.printStackTrace(new PrintWriter(w));
        }
        return w.toString();
    }
}
