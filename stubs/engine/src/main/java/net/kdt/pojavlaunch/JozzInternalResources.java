/*
 * Stand-in for the engine's internal resources mod: writes one mod jar that carries the three
 * input jars as nested jars, listed in its fabric.mod.json.
 */
package net.kdt.pojavlaunch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class JozzInternalResources {
    private JozzInternalResources() {
    }

    public static void write(File output, File... inputs) throws IOException {
        StringBuilder jars = new StringBuilder();
        try (OutputStream file = Files.newOutputStream(output.toPath()); ZipOutputStream zip = new ZipOutputStream(file)) {
            for (File input : inputs) {
                String path = "META-INF/jars/" + input.getName();
                jars.append(jars.length() == 0 ? "" : ",").append("{\"file\":\"").append(path).append("\"}");
                zip.putNextEntry(new ZipEntry(path));
                Files.copy(input.toPath(), zip);
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"schemaVersion\":1,\"id\":\"jozz_internal_resources\",\"version\":\"1\",\"jars\":[" + jars + "]}")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }
}
