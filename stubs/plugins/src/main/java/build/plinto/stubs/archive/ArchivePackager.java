// Stand-in for the archive packager served as a package.
package build.plinto.stubs.archive;

import build.plinto.config.ProjectConfig;
import build.plinto.plugin.BuildFailure;
import build.plinto.plugin.PackageContext;
import build.plinto.plugin.Packager;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Zips a built program, `<name>-<version>/lib/` its files and `bin/<name>` a script that starts it, into a deployable. */
public final class ArchivePackager implements Packager {
    @Override
    public String getId() {
        return "archive";
    }

    @Override
    public void pack(PackageContext context) {
        ProjectConfig project = context.getProject();
        String base = project.getName() + "-" + project.getVersion();
        Path zip = context.getOutputDir().resolve(base + ".zip");
        String command = context.getLaunch().getCommand().stream().map(word -> "'" + word.replace("'", "'\\''") + "'")
            .collect(Collectors.joining(" "));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Path file : context.getLaunch().getFiles()) {
                out.putNextEntry(new ZipEntry(base + "/lib/" + file.getFileName()));
                Files.copy(file, out);
                out.closeEntry();
            }
            out.putNextEntry(new ZipEntry(base + "/bin/" + project.getName()));
            out.write(("#!/bin/sh\ncd \"$(dirname \"$0\")/../lib\" && exec " + command + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        } catch (IOException e) {
            throw new BuildFailure("could not pack " + zip + ": " + e);
        }
        context.addDeployable(zip, "zip", null);
    }
}
