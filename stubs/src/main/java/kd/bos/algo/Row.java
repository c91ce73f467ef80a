// Stand-in for the Kingdee Cosmic platform's kd.bos.algo.Row: one row of a DataSet.
package kd.bos.algo;

public interface Row {
    Object get(String field);

    Long getLong(String field);

    String getString(String field);
}
