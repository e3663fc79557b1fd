// Stand-in for a Java build system served as a package: compiles src/main/java with the JDK's compiler and jars it.
package build.plinto.stubs.java;

import build.plinto.plugin.BuildContext;
import build.plinto.plugin.BuildFailure;
import build.plinto.plugin.BuildSystem;
import build.plinto.plugin.IdeModel;
import build.plinto.plugin.Phase;
import build.plinto.plugin.ProjectContext;
import build.plinto.plugin.ResolvedArtifact;
import build.plinto.plugin.Scope;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/** Builds a project's src/main/java against its compile classpath into build/classes, and jars that. */
public abstract class JavaBuild implements BuildSystem {
    @Override
    public List<Phase> phases() {
        return List.of(Phase.COMPILE, Phase.PACKAGE);
    }

    @Override
    public void build(BuildContext context) {
        context.phase(Phase.COMPILE);
        Path classes = context.getOutputDir().resolve("classes");
        try {
            delete(classes);
            Files.createDirectories(classes);
            List<String> args = new ArrayList<>(List.of("-d", classes.toString()));
            String classpath = paths(context.classpath(Scope.COMPILE));
            if (!classpath.isEmpty()) args.addAll(List.of("-cp", classpath));
            args.addAll(files(context.getProjectDir().resolve("src/main/java"), ".java"));
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            if (javac == null) throw new BuildFailure("no Java compiler: run plinto on a JDK");
            ByteArrayOutputStream errors = new ByteArrayOutputStream();
            if (javac.run(null, null, errors, args.toArray(String[]::new)) != 0) {
                throw new BuildFailure("javac failed:\n" + errors.toString().trim());
            }
            context.phase(Phase.PACKAGE);
            Path jar = jar(context);
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest())) {
                for (String file : files(classes, "")) {
                    out.putNextEntry(new JarEntry(classes.relativize(Path.of(file)).toString().replace(File.separatorChar, '/')));
                    Files.copy(Path.of(file), out);
                    out.closeEntry();
                }
            }
            context.addOutput(jar);
            context.getLogger().info("compiled and jarred " + context.getProjectDir().relativize(jar));
        } catch (IOException e) {
            throw new BuildFailure("could not build " + context.getProject().getName() + ": " + e);
        }
    }

    @Override
    public IdeModel ideModel(ProjectContext context) {
        Path dir = context.getProjectDir();
        IdeModel.SourceSet main = new IdeModel.SourceSet("main", false,
            List.of(dir.resolve("src/main/java")), List.of(dir.resolve("src/main/resources")), context.getOutputDir().resolve("classes"));
        return new IdeModel(List.of(main), List.of(context.getOutputDir()), Path.of(System.getProperty("java.home")),
            System.getProperty("java.specification.version"), "17", List.of());
    }

    /** The jar the build makes. */
    static Path jar(BuildContext context) {
        return context.getOutputDir().resolve(context.getProject().getName() + "-" + context.getProject().getVersion() + ".jar");
    }

    static String paths(List<ResolvedArtifact> artifacts) {
        return artifacts.stream().map(artifact -> artifact.getPath().toString()).collect(Collectors.joining(File.pathSeparator));
    }

    private static Manifest manifest() {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        return manifest;
    }

    private static List<String> files(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).map(Path::toString).filter(name -> name.endsWith(suffix)).sorted().toList();
        }
    }

    private static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.delete(path);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
}
