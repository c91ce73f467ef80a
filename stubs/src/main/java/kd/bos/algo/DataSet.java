// Stand-in for the Kingdee Cosmic platform's kd.bos.algo.DataSet: a forward-only row cursor.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    void close();
}
