package com.huawei.hvigor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackToolTest {

    private static final String PACK_TOOL = "target/stubs/pack-tool.jar";

    @TempDir
    Path dir;

    private static JSONObject command(String... args) {
        return new JSONObject().put("command", new JSONArray(args));
    }

    @Test
    void packApp() throws Exception {
        Files.writeString(dir.resolve("module.json"), "{}");
        Files.writeString(Files.createDirectories(dir.resolve("resources")).resolve("strings.json"), "{}");
        String out = dir.resolve("app.hap").toString();
        JSONObject reply = TestClient.open(PACK_TOOL).request("PACK_APP", command("--mode", "hap",
                "--json-path", dir.resolve("module.json").toString(), "--resources-path", dir.resolve("resources").toString(),
                "--out-path", out, "--generate-build-hash", "true"));
        assertEquals("0 pack success", reply.getInt("code") + " " + reply.getString("message"));
        try (ZipFile zip = new ZipFile(out)) {
            assertEquals(Set.of("module.json", "resources/strings.json", "build-hash"),
                    zip.stream().map(ZipEntry::getName).collect(Collectors.toSet()));
        }
    }

    @Test
    void refusalsReport1012() throws Exception {
        String json = Files.writeString(dir.resolve("module.json"), "{}").toString();
        String out = Files.writeString(dir.resolve("app.hap"), "old").toString();
        // a jar of its own, whose first case loads only two of its classes: the later ones must still load from it
        TestClient client = TestClient.open(Files.copy(Path.of(PACK_TOOL), dir.resolve("pack-tool.jar")).toString());
        JSONObject reply = client.request("PACK_APP", command("--mode", "hap", "--unknown", "value"));
        assertEquals("1012 pack command parse args failed", reply.getInt("code") + " " + reply.getString("message"));
        reply = client.request("PACK_APP", command("--mode", "hap", "--json-path", json + ".missing", "--out-path", out));
        assertEquals("1012 pack command verify failed", reply.getInt("code") + " " + reply.getString("message"));
        reply = client.request("PACK_APP", command("--mode", "hap", "--json-path", json, "--out-path", out));
        assertEquals("1012 pack compress failed", reply.getInt("code") + " " + reply.getString("message"));
    }
}
