// Stand-in for the Kingdee Cosmic platform's kd.bos.kdtx.common.invoke.DtxResponse: what an EC branch may return (the code returns null).
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
