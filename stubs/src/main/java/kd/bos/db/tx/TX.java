/*
 * Stand-in for the host platform's TX: starts a new transaction over the stand-in's entity store.
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
