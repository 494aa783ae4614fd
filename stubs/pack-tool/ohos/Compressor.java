// Stand-in for the OpenHarmony packing tool (app_packing_tool), which the server loads by reflection: see README.
// Writes out-path as a zip of the inputs; with --generate-build-hash true, the run after the first adds "build-hash",
// the SHA-256 of the package that the first run wrote.
package ohos;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compressor {
    private String buildHash;

    public boolean compressProcess(Utility utility) {
        Path outPath = Path.of(utility.outPath);
        if (Files.exists(outPath) && !"true".equals(utility.forceRewrite)) {
            return false;
        }
        try {
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(outPath))) {
                for (String input : utility.inputPaths) {
                    Path base = Path.of(input).toAbsolutePath().getParent();
                    List<Path> files;
                    try (Stream<Path> walk = Files.walk(Path.of(input))) {
                        files = walk.filter(Files::isRegularFile).toList();
                    }
                    for (Path file : files) {
                        zip.putNextEntry(new ZipEntry(base.relativize(file.toAbsolutePath()).toString()));
                        Files.copy(file, zip);
                        zip.closeEntry();
                    }
                }
                if (buildHash != null) {
                    zip.putNextEntry(new ZipEntry("build-hash"));
                    zip.write(buildHash.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (utility.generateBuildHash && buildHash == null) {
                buildHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(outPath)));
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
        return true;
    }
}
