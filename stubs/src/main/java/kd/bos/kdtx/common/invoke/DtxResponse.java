/*
 * Stand-in for the host platform's DtxResponse: what a transaction step returns.
 */
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
