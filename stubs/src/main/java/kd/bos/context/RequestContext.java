/*
 * Stand-in for the host platform's RequestContext: the current user's id comes from the system
 * property "pmpd.userId", else 0.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Long.getLong("pmpd.userId", 0L);
    }
}
