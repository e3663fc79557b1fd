// Stand-in for a build extension served as a package.
package build.plinto.stubs.info;

import build.plinto.plugin.BuildExtension;
import build.plinto.plugin.BuildFailure;
import build.plinto.plugin.ExtensionContext;
import build.plinto.plugin.Hook;
import build.plinto.plugin.Phase;
import build.plinto.plugin.ProjectContext;
import build.plinto.plugin.Timing;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Before the build packs its classes, writes build-info.properties, the project's name and version, among them. */
public final class BuildInfoExtension implements BuildExtension {
    @Override
    public String getId() {
        return "build-info";
    }

    @Override
    public List<Hook> hooks(ProjectContext project) {
        return List.of(new Hook(Phase.PACKAGE, Timing.BEFORE));
    }

    @Override
    public void run(Hook hook, ExtensionContext context) {
        Path file = context.getOutputDir().resolve("classes/build-info.properties");
        try {
            Files.writeString(file, "name=" + context.getProject().getName() + "\nversion=" + context.getProject().getVersion() + "\n");
        } catch (IOException e) {
            throw new BuildFailure("could not write " + file + ": " + e);
        }
        context.getLogger().info("wrote " + context.getProjectDir().relativize(file));
    }
}
