// Stand-in for the java-lib build system served as a package.
package build.plinto.stubs.java;

/** A Java library: built and jarred, never run. */
public final class JavaLib extends JavaBuild {
    @Override
    public String getId() {
        return "java-lib";
    }
}
