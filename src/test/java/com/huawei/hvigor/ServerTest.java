package com.huawei.hvigor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ServerTest {

    private static final String JAR = "target/stubs/sign-tool.jar";

    @Test
    void signedConnectionStaysOpenAndAnswersBadMessagesWithFail() throws Exception {
        TestClient client = TestClient.open(JAR);
        assertEquals(-1, client.request("not json").getInt("code"));
        assertEquals(-1, client.request("{\"type\": \"NO_SUCH_TYPE\"}").getInt("code"));
        assertFalse(client.closed.isDone());
    }

    @Test
    void handshakeRefusalsCloseWithCodeAndReason() throws Exception {
        String session = "sessionId=" + TestClient.SESSION;
        String otherJarSignature = TestClient.query(TestClient.SESSION, "other.jar").replaceAll(".*&signature=", "");
        Map<String, String> refusals = Map.of(
                TestClient.query("other-session", JAR), "1009 sessionId is invalid",
                session + "&signature=abc", "1009 no jar",
                session + "&jar=" + JAR, "1009 no signature",
                TestClient.query(TestClient.SESSION, "target/no-such.jar"), "1009 jar file not exists",
                session + "&jar=" + JAR + "&signature=" + otherJarSignature, "1011 invalid signature");
        for (var refusal : refusals.entrySet()) {
            assertEquals(refusal.getValue(), TestClient.openQuery(refusal.getKey()).closeCodeAndReason(), refusal.getKey());
        }
    }
}
