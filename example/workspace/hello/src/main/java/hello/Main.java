/*
 * Prints a greeting to its space-joined arguments, followed by the name and version read from the
 * build-info.properties resource.
 */
package hello;

import greeting.Greeting;
import java.util.Properties;

public final class Main {
    public static void main(String[] args) throws Exception {
        Properties info = new Properties();
        info.load(Main.class.getResourceAsStream("/build-info.properties"));
        System.out.println(Greeting.to(String.join(" ", args)) + " (" + info.getProperty("name") + " " + info.getProperty("version") + ")");
    }
}
