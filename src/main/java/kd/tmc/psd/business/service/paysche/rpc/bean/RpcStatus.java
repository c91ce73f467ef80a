/*
 * Lists the three outcomes a PayScheRpcResult status can hold.
 */
package kd.tmc.psd.business.service.paysche.rpc.bean;

public enum RpcStatus {
    SUCCESS, ERROR, ROLLBACK;
}
