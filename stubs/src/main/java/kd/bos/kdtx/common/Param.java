// Stand-in for the Kingdee Cosmic platform's kd.bos.kdtx.common.Param: marker of a distributed-transaction (EC) branch parameter.
package kd.bos.kdtx.common;

public interface Param extends java.io.Serializable {
}
