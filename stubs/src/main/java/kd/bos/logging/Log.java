// Stand-in for the Kingdee Cosmic platform's kd.bos.logging.Log: a logger.
package kd.bos.logging;

public interface Log {
    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void info(String msg);

    void info(String format, Object... args);

    void info(String msg, Throwable t);
}
