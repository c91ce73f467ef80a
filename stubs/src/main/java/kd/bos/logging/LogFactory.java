// Stand-in for the Kingdee Cosmic platform's kd.bos.logging.LogFactory: loggers writing to standard error, "{}" placeholders filled in order; -Dkd.log=error hides info lines.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        final String name = cls.getSimpleName();
        return new Log() {
            private void out(String level, String msg, Throwable t) {
                if ("INFO".equals(level) && "error".equalsIgnoreCase(System.getProperty("kd.log"))) {
                    return;
                }
                System.err.println("[" + level + "] " + name + " - " + msg);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }

            public void error(String msg) {
                out("ERROR", msg, null);
            }

            public void error(String msg, Throwable t) {
                out("ERROR", msg, t);
            }

            public void error(Throwable t) {
                out("ERROR", String.valueOf(t), t);
            }

            public void info(String msg) {
                out("INFO", msg, null);
            }

            public void info(String format, Object... args) {
                StringBuilder s = new StringBuilder();
                int from = 0;
                int i = 0;
                for (int at; (at = format.indexOf("{}", from)) >= 0 && args != null && i < args.length; from = at + 2) {
                    s.append(format, from, at).append(args[i++]);
                }
                out("INFO", s.append(format.substring(from)).toString(), null);
            }

            public void info(String msg, Throwable t) {
                out("INFO", msg, t);
            }
        };
    }
}
