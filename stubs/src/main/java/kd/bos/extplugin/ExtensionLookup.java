/*
 * Stand-in for the host platform's extension-plugin lookup by case name: the extension class that
 * the system property "pmpd.ext.CASE_NAME" names, else the default.
 */
package kd.bos.extplugin;

public class ExtensionLookup {

    public static <T> T get(String caseName, Class<T> type, T defaultImpl) {
        String className = System.getProperty("pmpd.ext." + caseName);
        if (className == null || className.isEmpty()) {
            return defaultImpl;
        }
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("extension " + className + " for " + caseName, e);
        }
    }
}
