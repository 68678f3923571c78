/*
 * Stand-in for the host platform's LogFactory: a Log that writes to standard error.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String msg) {
                System.err.println("INFO " + name + ": " + msg);
            }

            @Override
            public void warn(String msg) {
                System.err.println("WARN " + name + ": " + msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                // Prints only msg and ignores t, which the platform's logger records.
                System.err.println("ERROR " + name + ": " + msg);
            }
        };
    }
}
