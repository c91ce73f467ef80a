// Stand-in for the Kingdee Cosmic platform's kd.bos.kdtx.sdk.api.EventualConsistencyService: an EC branch handler, called by ECSession.commit with (param, null).
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {
    public abstract DtxResponse execute(Object param, Object lastReturn) throws Exception;
}
