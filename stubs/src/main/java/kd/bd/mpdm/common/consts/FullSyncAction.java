/*
 * Stand-in for the host platform's FullSyncAction: what a writeback does with one source entry.
 */
package kd.bd.mpdm.common.consts;

public enum FullSyncAction {
    ADD, WRITEBACK, DELETE, SKIP
}
