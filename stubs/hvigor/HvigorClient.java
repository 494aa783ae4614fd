// Stand-in for the hvigor build tool, the caller that starts this server and talks to it.
// Run as a single source file with the server's jar on the class path:
//   java -cp target/hvigor-server.jar stubs/hvigor/HvigorClient.java <port> <sessionId> <jar> <TYPE> [<data JSON>]
// It signs "sessionId=<id>&jar=<jar>" with stubs/hvigor/caller.key, connects, sends one message and prints the reply,
// or the close code and reason when the server closes the connection.

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.json.JSONObject;

public class HvigorClient {

    public static void main(String[] args) throws Exception {
        List<String> key = Files.readAllLines(Path.of("stubs/hvigor/caller.key"));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key.get(key.size() - 1)))));
        signer.update(String.format("sessionId=%s&jar=%s", args[1], args[2]).getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        URI uri = URI.create("ws://127.0.0.1:" + args[0] + "/?sessionId=" + encode(args[1]) + "&jar=" + encode(args[2])
                + "&signature=" + encode(signature));

        CompletableFuture<String> done = new CompletableFuture<>();
        WebSocket webSocket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence reply, boolean last) {
                done.complete(reply.toString());
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket webSocket, int code, String reason) {
                done.complete("closed: " + code + " " + reason);
                return null;
            }

            @Override
            public void onError(WebSocket webSocket, Throwable error) {
                done.complete("error: " + error);
            }
        }).join();
        webSocket.sendText(new JSONObject().put("type", args[3]).put("data", args.length > 4 ? args[4] : "{}").toString(), true);
        System.out.println(done.join());
        webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").exceptionally(e -> null).join();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
