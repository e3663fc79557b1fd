/*
 * Builds a greeting sentence around a name; nothing creates instances.
 */
package greeting;

public final class Greeting {
    private Greeting() {
    }

    public static String to(String whom) {
        return "Hello, " + whom + "!";
    }
}
