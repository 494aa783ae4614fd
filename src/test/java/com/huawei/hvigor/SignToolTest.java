package com.huawei.hvigor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignToolTest {

    private static final String SIGN_TOOL = "target/stubs/sign-tool.jar";

    private static final String KEYSTORE = "src/test/resources/app.p12";

    private static final String CERT = "src/test/resources/app.pem";

    private static final byte[] APP = "app content".getBytes();

    @TempDir
    Path dir;

    private JSONObject signAppData() throws Exception {
        Files.write(dir.resolve("app.hap"), APP);
        return new JSONObject().put("mode", "localSign").put("keystoreFile", KEYSTORE).put("keystorePwd", "123456")
                .put("keyAlias", "app").put("keyPwd", "123456").put("inFile", dir.resolve("app.hap").toString())
                .put("outFile", dir.resolve("signed.hap").toString())
                .put("inForm", "elf").put("signCode", "0").put("profileSigned", "0");
    }

    @Test
    void signApp() throws Exception {
        JSONObject reply = TestClient.open(SIGN_TOOL).request("SIGN_APP", signAppData());
        assertEquals("signed app.hap: LOCAL_SIGN ELF CLOSE UNSIGNED", reply.getString("message"), reply.toString());
        assertEquals(0, reply.getInt("code"));
        byte[] signed = Files.readAllBytes(dir.resolve("signed.hap"));
        assertTrue(signed.length > APP.length);
        assertArrayEquals(APP, Arrays.copyOf(signed, APP.length));
    }

    @Test
    void verifyProfile() throws Exception {
        Files.writeString(dir.resolve("profile.p7b"), "{\"bundle-name\": \"app\"}");
        JSONObject data = new JSONObject().put("inFile", dir.resolve("profile.p7b").toString())
                .put("outFile", dir.resolve("profile.json").toString());
        assertEquals(0, TestClient.open(SIGN_TOOL).request("VERIFY_PROFILE", data).getInt("code"));
        assertEquals("{\"bundle-name\": \"app\"}", Files.readString(dir.resolve("profile.json")));
    }

    @Test
    void onlineSign() throws Exception {
        Files.write(dir.resolve("app.hap"), APP);
        JSONObject data = new JSONObject().put("keyAlias", "app").put("profileFile", "profile.p7b")
                .put("signAlg", "SHA256withECDSA").put("inFile", dir.resolve("app.hap").toString())
                .put("outFile", dir.resolve("signed.hap").toString()).put("signServer", "sign-server")
                .put("onlineAuthMode", "account").put("signerPlugin", "plugin.jar")
                .put("username", "developer").put("userPwd", "secret");
        JSONObject reply = TestClient.open(SIGN_TOOL).request("ONLINE_SIGN", data);
        assertEquals(0, reply.getInt("code"), reply.toString());
        assertTrue(reply.getString("message").contains("REMOTE_SIGN"));
        assertTrue(reply.getString("message").endsWith("on sign-server as developer"));
    }

    @Test
    void signSdk() throws Exception {
        Path lib = Files.createDirectories(dir.resolve("sdk/lib"));
        Files.writeString(dir.resolve("sdk/a.so"), "a");
        Files.writeString(lib.resolve("b.so"), "b");
        JSONObject data = new JSONObject().put("signCertFile", CERT).put("inFileForm", "dir")
                .put("inFile", dir.resolve("sdk").toString()).put("signAlg", "SHA256withECDSA").put("keystoreFile", KEYSTORE)
                .put("keystorePwd", "123456").put("keyAlias", "app").put("keyPwd", "123456");
        JSONObject reply = TestClient.open(SIGN_TOOL).request("SIGN_SDK", data);
        assertEquals(0, reply.getInt("code"), reply.toString());
        assertTrue(Files.isRegularFile(dir.resolve("sdk/a.so.sig")));
        assertTrue(Files.isRegularFile(lib.resolve("b.so.sig")));
    }

    @Test
    void refusals() throws Exception {
        TestClient client = TestClient.open(SIGN_TOOL);
        JSONObject wrongPassword = client.request("SIGN_APP", signAppData().put("keystorePwd", "wrong"));
        assertNotEquals(0, wrongPassword.getInt("code"), wrongPassword.toString());

        JSONObject noKeyAlias = signAppData();
        noKeyAlias.remove("keyAlias");
        assertEquals(-1, client.request("SIGN_APP", noKeyAlias).getInt("code"));

        assertEquals(1007, TestClient.open(CERT).request("SIGN_APP", signAppData()).getInt("code"));
    }

    @Test
    void connectionKeepsItsOwnJar() throws Exception {
        TestClient first = TestClient.open(SIGN_TOOL);
        TestClient.open(CERT);
        TestClient.open(CERT);
        JSONObject reply = first.request("SIGN_APP", signAppData());
        assertEquals(0, reply.getInt("code"), reply.toString());
    }
}
