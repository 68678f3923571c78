/*
 * Stand-in for the host platform's EventualConsistencyService: one step of an eventually
 * consistent transaction, which the framework calls with its parameter and the last step's return.
 */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object param, Object lastReturn) throws Exception;
}
