// Stand-in for the java-service build system served as a package.
package build.plinto.stubs.java;

import build.plinto.plugin.BuildContext;
import build.plinto.plugin.BuildFailure;
import build.plinto.plugin.Launch;
import build.plinto.plugin.RunCommand;
import build.plinto.plugin.Scope;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** A Java service: built like a library, and run with `java -cp … <main-class>`, main-class set in plinto.conf. */
public final class JavaService extends JavaBuild {
    @Override
    public String getId() {
        return "java-service";
    }

    @Override
    public RunCommand run(BuildContext context, List<String> args) {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            files(context).stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator)), mainClass(context)));
        command.addAll(args);
        return new RunCommand(command, context.getProjectDir(), Map.of());
    }

    @Override
    public Launch launch(BuildContext context) {
        List<Path> files = files(context);
        String classpath = files.stream().map(file -> file.getFileName().toString()).collect(Collectors.joining(":"));
        return new Launch(files, List.of("java", "-cp", classpath, mainClass(context)));
    }

    /** The service's jar, then its runtime classpath. */
    private static List<Path> files(BuildContext context) {
        List<Path> files = new ArrayList<>(List.of(jar(context)));
        context.classpath(Scope.RUNTIME).forEach(artifact -> files.add(artifact.getPath()));
        return files;
    }

    private static String mainClass(BuildContext context) {
        String main = context.getProject().getRaw().string("main-class");
        if (main == null) throw new BuildFailure(context.getProject().getName() + " is a service: set its main-class in plinto.conf");
        return main;
    }
}
