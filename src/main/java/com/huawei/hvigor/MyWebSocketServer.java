/*
 * Runs a loopback WebSocket server that lets a client drive signing, profile-verification and
 * packing tools held in jar files, all invoked through reflection. A connection is accepted in
 * onOpen only when its query string carries the expected session id, a jar path that exists on
 * disk, and a signature over both; the jar path is then kept as the socket's attachment. Each text
 * frame in onMessage is parsed into a typed Message and handed to a thread pool, where
 * handleMessage dispatches to one handler per type. Each handler reads fields from the JSON data,
 * fills the tool's parameter object through setters, calls the tool, and sends one JSON Result
 * back on the same socket.
 */
package com.huawei.hvigor;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every reply is a single JSON string built from a Result; connections that fail the handshake
 * checks are closed with a code and reason instead of receiving a Result.
 */
public class MyWebSocketServer extends WebSocketServer {

    private final Logger logger = LoggerFactory.getLogger(MyWebSocketServer.class);

    /**
     * Shared by every connection and worker thread, so it is read and written only inside the
     * synchronized getClassLoader. Entries are never removed, so a loader stays open for the life
     * of the process.
     */
    private static final Map<URL, ClassLoader> SIGNER_LOADERS = new HashMap<>();

    private final int port;

    /**
     * The only session id a client may present in its handshake; any other value, or none, gets
     * the connection closed.
     */
    private final String sessionId;

    /**
     * A cached pool creates threads on demand, so several requests, even from one socket, may run
     * at the same time, and a long tool run never blocks the socket's own event thread.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    public MyWebSocketServer(int port, String sessionId) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.port = port;
        this.sessionId = sessionId;
    }

    @Override
    public void onOpen(WebSocket webSocket, ClientHandshake clientHandshake) {
        // The resource descriptor is the request path plus query, for example
        // "/?sessionId=abc&jar=/t/tool.jar&signature=xyz".
        String rd = clientHandshake.getResourceDescriptor();
        // When "?sessionId=" is present, everything before "sessionId=" is cut, so the example
        // becomes "sessionId=abc&jar=/t/tool.jar&signature=xyz" before parsing; otherwise the
        // whole descriptor is handed to the parser.
        if (rd.contains("?sessionId=")) {
            rd = rd.substring(rd.indexOf("sessionId="));
        }
        Map<String, String> queryString = DataValidate.parseQueryString(rd);
        String sessionId = queryString.get("sessionId");
        // Comparing with the incoming value as receiver means a missing sessionId falls into the
        // else branch instead of throwing.
        if (sessionId != null && sessionId.equals(this.sessionId)) {
            String jar = queryString.get("jar");
            // A jar value made only of spaces is treated the same as a missing one.
            if (jar == null || jar.trim().isEmpty()) {
                webSocket.close(1009, "no jar");
                return;
            }
            var signature = queryString.get("signature");
            if (signature == null) {
                webSocket.close(1009, "no signature");
                return;
            }
            // Only existence is checked here; whether the file is a usable jar is found out later,
            // when a class is loaded from it.
            var f = new File(jar);
            if (!f.exists()) {
                webSocket.close(1009, "jar file not exists");
                return;
            }
            // The signed text is rebuilt from the two parsed values in a fixed order, so for the
            // example above it is "sessionId=abc&jar=/t/tool.jar". The client must sign exactly
            // this string; other query parameters are not covered.
            var data = String.format("sessionId=%s&jar=%s", sessionId, jar);
            try {
                var isParamsValid = DataValidate.verifySignature(data, signature);
                if (!isParamsValid) {
                    webSocket.close(1011, "invalid signature");
                    return;
                }
            } catch (Exception e) {
                webSocket.close(1010, e.getMessage());
                return;
            }
            // The attachment is set only after every check has passed, so onMessage treats a null
            // attachment as a connection that never completed this handshake.
            webSocket.setAttachment(jar);
        } else {
            webSocket.close(1009, "sessionId is invalid");
        }
    }

    @Override
    public void onClose(WebSocket webSocket, int code, String reason, boolean remote) {
        // do nothing
    }

    /**
     * Each frame must be a JSON object whose "type" names a MessageType constant exactly, and
     * whose optional "data" is a string containing serialized JSON, not a nested object.
     */
    @Override
    public void onMessage(WebSocket webSocket, String text) {
        Message message;
        try {
            JSONObject jsonObject = new JSONObject(text);
            String type = jsonObject.getString("type");
            message = new Message();
            // valueOf throws for an unknown or differently cased name; the catch below turns that
            // into a Fail reply.
            message.setType(MessageType.valueOf(type));
            if (jsonObject.has("data")) {
                String data = jsonObject.getString("data");
                message.setData(new JSONObject(data));
            }
        } catch (Exception e) {
            // Parse errors are answered on the calling thread and never reach the pool.
            webSocket.send(Result.Fail(e.getMessage()).toJsonString());
            return;
        }

        // Read before the task is submitted, so the worker gets the jar path as a plain value.
        String signToolJarPath = webSocket.getAttachment();
        if (signToolJarPath == null) {
            webSocket.send(Result.Fail("no signToolJarPath").toJsonString());
            return;
        }

        // The socket is used from a pool thread; the reply is sent from there once the tool call
        // returns.
        executorService.submit(() -> {
            handleMessage(webSocket, signToolJarPath, message);
        });
    }

    @Override
    public void onError(WebSocket webSocket, Exception e) {
        // do nothing
    }

    @Override
    public void onStart() {

    }

    /**
     * Runs on a pool thread. Each branch sends its own reply, so exactly one Result goes back per
     * dispatched message unless sending itself fails.
     */
    private void handleMessage(WebSocket webSocket, String toolJarPath, Message message) {
        switch (message.getType()) {
            case SIGN_APP -> {
                signApp(webSocket, toolJarPath, message.getData());
                // A collection is requested after each signing and packing run but not after
                // profile verification.
                System.gc();
            }
            case VERIFY_PROFILE -> verifyProfile(webSocket, toolJarPath, message.getData());
            case ONLINE_SIGN -> {
                onlineSignApp(webSocket, toolJarPath, message.getData());
                System.gc();
            }
            case SIGN_SDK -> {
                signSdkLocal(webSocket, toolJarPath, message.getData());
                System.gc();
            }
            case PACK_APP -> {
                packApp(webSocket, toolJarPath, message.getData());
                System.gc();
            }
            // Reached for MessageType constants that have no case above; unknown names were
            // already rejected in onMessage.
            default -> {
                logger.debug("can not handle message type:{}", message);
                webSocket.send(Result.Fail("no such message type " + message.getType().toString()).toJsonString());
            }
        }
    }

    /**
     * mode, keystoreFile, keystorePwd, keyAlias, keyPwd and inFile are required, and getString
     * throws JSONException if any is absent; the rest are read only when present and stay null
     * otherwise. The first failure is reported and no tool call is made.
     */
    private void signApp(WebSocket webSocket, String signToolJarPath, JSONObject data) {
        MySignAppParams mySignAppParams = new MySignAppParams();
        try {
            mySignAppParams.mode = data.getString("mode");
            mySignAppParams.keystoreFile = data.getString("keystoreFile");
            mySignAppParams.keystorePwd = data.getString("keystorePwd");
            mySignAppParams.keyAlias = data.getString("keyAlias");
            mySignAppParams.keyPwd = data.getString("keyPwd");

            if (data.has("signAlg")) {
                mySignAppParams.signAlg = data.getString("signAlg");
            }
            if (data.has("profileFile")) {
                mySignAppParams.profileFile = data.getString("profileFile");
            }
            if (data.has("profileSigned")) {
                mySignAppParams.profileSigned = data.getString("profileSigned");
            }
            if (data.has("appCertFile")) {
                mySignAppParams.appCertFile = data.getString("appCertFile");
            }

            mySignAppParams.inFile = data.getString("inFile");
            if (data.has("inForm")) {
                mySignAppParams.inForm = data.getString("inForm");
            }
            if (data.has("outFile")) {
                mySignAppParams.outFile = data.getString("outFile");
            }
            if (data.has("signCode")) {
                mySignAppParams.signCode = data.getString("signCode");
            }
        } catch (JSONException e) {
            webSocket.send(Result.Fail(e.getMessage()).toJsonString());
            return;
        }

        Result result = callSignAppTool(signToolJarPath, mySignAppParams);
        webSocket.send(result.toJsonString());
    }

    /**
     * Creates the tool's parameter object by its no-argument constructor, sets each value through
     * a setter looked up by name and parameter type, then calls the tool's signApp. Optional
     * values left null are simply not set, so the tool's own defaults apply to them.
     */
    private Result callSignAppTool(String signToolJarPath, MySignAppParams mySignAppParams) {
        try {
            // The loader is cached per jar URL, so repeated calls for the same jar reuse already
            // loaded classes.
            ClassLoader classLoader = getClassLoader(Paths.get(signToolJarPath).toUri().toURL());
            Class<?> SignAppParametersClass = classLoader.loadClass("com.ohos.entity.SignAppParameters");
            Object signAppParameters = SignAppParametersClass.newInstance();

            if (mySignAppParams.mode != null) {
                Class<?> ModeClass = classLoader.loadClass("com.ohos.entity.Mode");
                // Enum constants come back in declaration order; index 0 is taken as local signing
                // and index 1 as remote signing.
                Object[] ModeEnums = ModeClass.getEnumConstants();
                Object LOCAL_SIGN = ModeEnums[0];
                Object REMOTE_SIGN = ModeEnums[1];
                Method setMode = SignAppParametersClass.getMethod("setMode", ModeClass);
                // Only the exact string "remoteSign" selects remote signing; any other mode value,
                // such as "localSign" or "remote", selects local.
                if ("remoteSign".equals(mySignAppParams.mode)) {
                    setMode.invoke(signAppParameters, REMOTE_SIGN);
                } else {
                    setMode.invoke(signAppParameters, LOCAL_SIGN);
                }
            }
            Method setKeyStoreFile = SignAppParametersClass.getMethod("setKeyStoreFile", String.class);
            setKeyStoreFile.invoke(signAppParameters, mySignAppParams.keystoreFile);

            if(mySignAppParams.keystorePwd != null) {
                Method setKeystorePwd = SignAppParametersClass.getMethod("setKeystorePwd", char[].class);
                // Passwords are passed as char arrays because the setters are looked up with a
                // char[] parameter; a String would not match.
                setKeystorePwd.invoke(signAppParameters, mySignAppParams.keystorePwd.toCharArray());
            }

            Method setKeyAlias = SignAppParametersClass.getMethod("setKeyAlias", String.class);
            setKeyAlias.invoke(signAppParameters, mySignAppParams.keyAlias);
            Method setKeyPwd = SignAppParametersClass.getMethod("setKeyPwd", char[].class);
            // keyPwd is set without a null check since signApp always reads it as required.
            setKeyPwd.invoke(signAppParameters, mySignAppParams.keyPwd.toCharArray());
            if (mySignAppParams.signAlg != null) {
                Method setSignAlg = SignAppParametersClass.getMethod("setSignAlg", String.class);
                setSignAlg.invoke(signAppParameters, mySignAppParams.signAlg);
            }
            if (mySignAppParams.profileFile != null) {
                Method setProfileFile = SignAppParametersClass.getMethod("setProfileFile", String.class);
                setProfileFile.invoke(signAppParameters, mySignAppParams.profileFile);
            }
            if (mySignAppParams.profileSigned != null) {
                Class<?> ProFileSignedClass = classLoader.loadClass("com.ohos.entity.ProFileSigned");
                Object[] ProFileSignedEnums = ProFileSignedClass.getEnumConstants();
                Object SIGNED = ProFileSignedEnums[0];
                Object UNSIGNED = ProFileSignedEnums[1];

                Method setProfileSigned = SignAppParametersClass.getMethod("setProfileSigned", ProFileSignedClass);
                // Only the string "0" selects the second constant (UNSIGNED); "1", "false" or any
                // other value selects SIGNED.
                if ("0".equals(mySignAppParams.profileSigned)) {
                    setProfileSigned.invoke(signAppParameters, UNSIGNED);
                } else {
                    setProfileSigned.invoke(signAppParameters, SIGNED);
                }
            }

            if (mySignAppParams.appCertFile != null) {
                Method setAppCertFile = SignAppParametersClass.getMethod("setAppCertFile", String.class);
                setAppCertFile.invoke(signAppParameters, mySignAppParams.appCertFile);
            }

            Method setInFile = SignAppParametersClass.getMethod("setInFile", String.class);
            setInFile.invoke(signAppParameters, mySignAppParams.inFile);

            if(mySignAppParams.inForm != null) {

                Class<?> InFormClass = classLoader.loadClass("com.ohos.entity.InForm");
                Object[] InFormEnums = InFormClass.getEnumConstants();
                Object ZIP = InFormEnums[0];
                Object ELF = InFormEnums[1];
                Object BIN = InFormEnums[2];

                Method setInForm = SignAppParametersClass.getMethod("setInForm", InFormClass);
                // "bin" picks the third constant and "elf" the second; any other value, including
                // "BIN" in upper case, falls back to the first (ZIP).
                if ("bin".equals(mySignAppParams.inForm)) {
                    setInForm.invoke(signAppParameters, BIN);
                } else if ("elf".equals(mySignAppParams.inForm)) {
                    setInForm.invoke(signAppParameters, ELF);
                } else {
                    setInForm.invoke(signAppParameters, ZIP);
                }
            }
            if (mySignAppParams.outFile != null) {
                Method setOutFile = SignAppParametersClass.getMethod("setOutFile", String.class);
                setOutFile.invoke(signAppParameters, mySignAppParams.outFile);
            }

            if (mySignAppParams.signCode != null) {
                Class<?> SignCodeClass = classLoader.loadClass("com.ohos.entity.SignCode");
                Object[] SignCodeEnums = SignCodeClass.getEnumConstants();
                Object OPEN = SignCodeEnums[0];
                Object CLOSE = SignCodeEnums[1];

                Method setSignCode = SignAppParametersClass.getMethod("setSignCode", SignCodeClass);
                // As with profileSigned, only "0" selects CLOSE; every other value selects OPEN.
                if ("0".equals(mySignAppParams.signCode)) {
                    setSignCode.invoke(signAppParameters, CLOSE);
                } else {
                    setSignCode.invoke(signAppParameters, OPEN);
                }
            }

            Class<?> HapSignToolClass = classLoader.loadClass("com.ohos.hapsigntool.HapSignTool");
            Method signApp = HapSignToolClass.getMethod("signApp", SignAppParametersClass);
            // signApp is static, so the receiver passed to invoke is ignored.
            Object retMsg = signApp.invoke(HapSignToolClass, signAppParameters);

            // The tool's return object is turned into a Result with the tool's own error code and
            // message.
            return parseRetMsg(classLoader, retMsg);
        } catch (ClassNotFoundException e) {
            // A missing class, usually from a wrong or incompatible jar, gets its own code 1007
            // rather than the generic failure.
            return new Result(1007, e.getMessage());
        } catch (Exception e) {
            return Result.Fail(e.getMessage());
        }
    }

    /**
     * Both inFile and outFile are required; unlike the signing handlers, this one calls the tool
     * inline and sends the reply from every branch itself.
     */
    private void verifyProfile(WebSocket webSocket, String signToolJarPath, JSONObject data) {
        String inFile, outFile;
        try {
            inFile = data.getString("inFile");
            outFile = data.getString("outFile");
        } catch (JSONException e) {
            webSocket.send(Result.Fail(e.getMessage()).toJsonString());
            return;
        }

        try {
            ClassLoader classLoader = getClassLoader(Paths.get(signToolJarPath).toUri().toURL());
            Class<?> VerifyProfileParametersClass = classLoader.loadClass("com.ohos.entity.VerifyProfileParameters");
            Object verifyProfileParameters = VerifyProfileParametersClass.newInstance();

            Method setInFile = VerifyProfileParametersClass.getMethod("setInFile", String.class);
            setInFile.invoke(verifyProfileParameters, inFile);

            Method setOutFile = VerifyProfileParametersClass.getMethod("setOutFile", String.class);
            setOutFile.invoke(verifyProfileParameters, outFile);

            Class<?> HapSignToolClass = classLoader.loadClass("com.ohos.hapsigntool.HapSignTool");
            Method verifyProfile = HapSignToolClass.getMethod("verifyProfile", VerifyProfileParametersClass);
            // Static call, as in callSignAppTool; the result goes through the same return-object
            // parsing.
            Object retMsg = verifyProfile.invoke(HapSignToolClass, verifyProfileParameters);

            Result result = parseRetMsg(classLoader, retMsg);
            webSocket.send(result.toJsonString());
        } catch (ClassNotFoundException e) {
            webSocket.send(new Result(1007, e.getMessage()).toJsonString());
        } catch (Exception e) {
            webSocket.send(Result.Fail(e.getMessage()).toJsonString());
        }
    }

    /**
     * signCertFile, inFileForm, inFile, signAlg, keystoreFile and keyAlias are required;
     * profileFile, keystorePwd and keyPwd are optional and left null when absent.
     */
    private void signSdkLocal(WebSocket webSocket, String signToolJarPath, JSONObject data) {
        SignSdkLocalParam signSdkLocalParam = new SignSdkLocalParam();
        try {
            signSdkLocalParam.signCertFile = data.getString("signCertFile");
            signSdkLocalParam.inFileForm = data.getString("inFileForm");
            signSdkLocalParam.inFile = data.getString("inFile");
            signSdkLocalParam.signAlg = data.getString("signAlg");
            signSdkLocalParam.keystoreFile = data.getString("keystoreFile");
            if (data.has("profileFile")) {
                signSdkLocalParam.profileFile = data.getString("profileFile");
            }
            if (data.has("keystorePwd")) {
                signSdkLocalParam.keystorePwd = data.getString("keystorePwd");
            }
            signSdkLocalParam.keyAlias = data.getString("keyAlias");
            if (data.has("keyPwd")) {
                signSdkLocalParam.keyPwd = data.getString("keyPwd");
            }
        } catch (JSONException e) {
            webSocket.send(Result.Fail(e.getMessage()).toJsonString());
            return;
        }

        Result result = callSignSdkLocal(signToolJarPath, signSdkLocalParam);
        webSocket.send(result.toJsonString());

    }

    /**
     * Everything but compatibleVersion is required here; profileSigned, appCertFile and signCode
     * are never read from the request, so they stay null.
     */
    private void onlineSignApp(WebSocket webSocket, String signToolJarPath, JSONObject data) {
        MyOnlineSignParams myOnlineSignParams = new MyOnlineSignParams();
        try {
            myOnlineSignParams.keyAlias = data.getString("keyAlias");
            myOnlineSignParams.profileFile = data.getString("profileFile");
            myOnlineSignParams.signAlg = data.getString("signAlg");
            myOnlineSignParams.inFile = data.getString("inFile");
            myOnlineSignParams.outFile = data.getString("outFile");
            myOnlineSignParams.signServer = data.getString("signServer");

            if (data.has("compatibleVersion")) {
                myOnlineSignParams.compatibleVersion = data.getString("compatibleVersion");
            }
            myOnlineSignParams.onlineAuthMode = data.getString("onlineAuthMode");
            myOnlineSignParams.signerPlugin = data.getString("signerPlugin");
            myOnlineSignParams.username = data.getString("username");
            myOnlineSignParams.userPwd = data.getString("userPwd");
        } catch (JSONException e) {
            webSocket.send(Result.Fail(e.getMessage()).toJsonString());
            return;
        }

        Result result = callOnlineSignAppTool(signToolJarPath, myOnlineSignParams);
        webSocket.send(result.toJsonString());
    }

    /**
     * Same reflective pattern as callSignAppTool, but the mode is always forced to the second Mode
     * constant (remote signing) and the online fields are added on top.
     */
    private Result callOnlineSignAppTool(String signToolJarPath, MyOnlineSignParams myOnlineSignParams) {
        try {
            ClassLoader classLoader = getClassLoader(Paths.get(signToolJarPath).toUri().toURL());
            Class<?> SignAppParametersClass = classLoader.loadClass("com.ohos.entity.SignAppParameters");
            Object signAppParameters = SignAppParametersClass.newInstance();

            Class<?> ModeClass = classLoader.loadClass("com.ohos.entity.Mode");
            Object[] ModeEnums = ModeClass.getEnumConstants();
            // Relies on the same declaration order as callSignAppTool: index 1 is remote signing.
            Object REMOTE_SIGN = ModeEnums[1];

            Method setMode = SignAppParametersClass.getMethod("setMode", ModeClass);
            setMode.invoke(signAppParameters, REMOTE_SIGN);

            Method setKeyAlias = SignAppParametersClass.getMethod("setKeyAlias", String.class);
            setKeyAlias.invoke(signAppParameters, myOnlineSignParams.keyAlias);

            if (myOnlineSignParams.signAlg != null) {
                Method setSignAlg = SignAppParametersClass.getMethod("setSignAlg", String.class);
                setSignAlg.invoke(signAppParameters, myOnlineSignParams.signAlg);
            }
            if (myOnlineSignParams.profileFile != null) {
                Method setProfileFile = SignAppParametersClass.getMethod("setProfileFile", String.class);
                setProfileFile.invoke(signAppParameters, myOnlineSignParams.profileFile);
            }
            // The optional fields below are checked for null; with the request parsing in
            // onlineSignApp they stay null and so are not set.
            if (myOnlineSignParams.profileSigned != null) {
                Class<?> ProFileSignedClass = classLoader.loadClass("com.ohos.entity.ProFileSigned");
                Object[] ProFileSignedEnums = ProFileSignedClass.getEnumConstants();
                Object SIGNED = ProFileSignedEnums[0];
                Object UNSIGNED = ProFileSignedEnums[1];

                Method setProfileSigned = SignAppParametersClass.getMethod("setProfileSigned", ProFileSignedClass);
                if ("0".equals(myOnlineSignParams.profileSigned)) {
                    setProfileSigned.invoke(signAppParameters, UNSIGNED);
                } else {
                    setProfileSigned.invoke(signAppParameters, SIGNED);
                }
            }

            if (myOnlineSignParams.appCertFile != null) {
                Method setAppCertFile = SignAppParametersClass.getMethod("setAppCertFile", String.class);
                setAppCertFile.invoke(signAppParameters, myOnlineSignParams.appCertFile);
            }

            Method setInFile = SignAppParametersClass.getMethod("setInFile", String.class);
            setInFile.invoke(signAppParameters, myOnlineSignParams.inFile);

            if (myOnlineSignParams.outFile != null) {
                Method setOutFile = SignAppParametersClass.getMethod("setOutFile", String.class);
                setOutFile.invoke(signAppParameters, myOnlineSignParams.outFile);
            }

            if (myOnlineSignParams.signCode != null) {
                Class<?> SignCodeClass = classLoader.loadClass("com.ohos.entity.SignCode");
                Object[] SignCodeEnums = SignCodeClass.getEnumConstants();
                Object OPEN = SignCodeEnums[0];
                Object CLOSE = SignCodeEnums[1];

                Method setSignCode = SignAppParametersClass.getMethod("setSignCode", SignCodeClass);
                if ("0".equals(myOnlineSignParams.signCode)) {
                    setSignCode.invoke(signAppParameters, CLOSE);
                } else {
                    setSignCode.invoke(signAppParameters, OPEN);
                }
            }

            // The sign server, auth mode, signer plugin and user credentials are set without null
            // checks because onlineSignApp requires all of them.
            Method setSignServer = SignAppParametersClass.getMethod("setSignServer", String.class);
            setSignServer.invoke(signAppParameters, myOnlineSignParams.signServer);

            if (myOnlineSignParams.compatibleVersion != null) {
                Method setCompatibleVersion = SignAppParametersClass.getMethod("setCompatibleVersion", String.class);
                setCompatibleVersion.invoke(signAppParameters, myOnlineSignParams.compatibleVersion);
            }

            Method setOnlineAuthMode = SignAppParametersClass.getMethod("setOnlineAuthMode", String.class);
            setOnlineAuthMode.invoke(signAppParameters, myOnlineSignParams.onlineAuthMode);

            Method setSignerPlugin = SignAppParametersClass.getMethod("setSignerPlugin", String.class);
            setSignerPlugin.invoke(signAppParameters, myOnlineSignParams.signerPlugin);

            Method setUserName = SignAppParametersClass.getMethod("setUserName", String.class);
            setUserName.invoke(signAppParameters, myOnlineSignParams.username);

            Method setUserPwd = SignAppParametersClass.getMethod("setUserPwd", String.class);
            setUserPwd.invoke(signAppParameters, myOnlineSignParams.userPwd);

            Class<?> HapSignToolClass = classLoader.loadClass("com.ohos.hapsigntool.HapSignTool");
            Method signApp = HapSignToolClass.getMethod("signApp", SignAppParametersClass);
            Object retMsg = signApp.invoke(HapSignToolClass, signAppParameters);

            return parseRetMsg(classLoader, retMsg);
        } catch (ClassNotFoundException e) {
            return new Result(1007, e.getMessage());
        } catch (Exception e) {
            return Result.Fail(e.getMessage());
        }
    }

    /**
     * Uses a second tool API with its own parameter class and signer object. Success is reported
     * purely by the call returning without an exception; the return value of signSdkLocal is not
     * inspected.
     */
    private Result callSignSdkLocal(String signToolJarPath, SignSdkLocalParam signParams) {
        try {
            ClassLoader classLoader = getClassLoader(Paths.get(signToolJarPath).toUri().toURL());
            Class<?> SignSdkLocalParamClass = classLoader.loadClass("com.huawei.hmos.security.pki.sdk.entity.SignSdkLocalParam");
            Object signSdkLocalParam = SignSdkLocalParamClass.newInstance();

            if (signParams.profileFile != null) {
                Method setProfileFile = SignSdkLocalParamClass.getMethod("setProfileFile", String.class);
                setProfileFile.invoke(signSdkLocalParam, signParams.profileFile);
            }

            Method setSignCertFile = SignSdkLocalParamClass.getMethod("setSignCertFile", String.class);
            setSignCertFile.invoke(signSdkLocalParam, signParams.signCertFile);

            Class<?> InFileFormClass = classLoader.loadClass("com.huawei.hmos.security.pki.sdk.entity.InFileForm");
            Object[] enumConstants = InFileFormClass.getEnumConstants();
            // The input form set on the tool is always the first constant of its enum, whatever
            // inFileForm the request carried.
            Object DIR = enumConstants[0];
            Method setInFileForm = SignSdkLocalParamClass.getMethod("setInFileForm", InFileFormClass);
            setInFileForm.invoke(signSdkLocalParam, DIR);

            Method setInFile = SignSdkLocalParamClass.getMethod("setInFile", String.class);
            setInFile.invoke(signSdkLocalParam, signParams.inFile);

            Method setSignAlg = SignSdkLocalParamClass.getMethod("setSignAlg", String.class);
            setSignAlg.invoke(signSdkLocalParam, signParams.signAlg);

            Method setKeyStoreFile = SignSdkLocalParamClass.getMethod("setKeyStoreFile", String.class);
            setKeyStoreFile.invoke(signSdkLocalParam, signParams.keystoreFile);

            if (signParams.keystorePwd != null) {
                Method setKeyStorePwd = SignSdkLocalParamClass.getMethod("setKeyStorePwd", char[].class);
                setKeyStorePwd.invoke(signSdkLocalParam, signParams.keystorePwd.toCharArray());
            }

            Method setKeyAlias = SignSdkLocalParamClass.getMethod("setKeyAlias", String.class);
            setKeyAlias.invoke(signSdkLocalParam, signParams.keyAlias);

            if (signParams.keyPwd != null) {
                Method setKeyPwd = SignSdkLocalParamClass.getMethod("setKeyPwd", char[].class);
                setKeyPwd.invoke(signSdkLocalParam, signParams.keyPwd.toCharArray());
            }

            Class<?> SdkSignerClass = classLoader.loadClass("com.huawei.hmos.security.pki.sdk.sign.SdkSigner");
            // Unlike HapSignTool, the signer here is an instance created by its no-argument
            // constructor, and signSdkLocal is called on it.
            Object sdkSigner = SdkSignerClass.newInstance();

            Method signSdkLocal = SdkSignerClass.getMethod("signSdkLocal", SignSdkLocalParamClass);
            signSdkLocal.invoke(sdkSigner, signSdkLocalParam);
        } catch (ClassNotFoundException e) {
            return new Result(1007, e.getMessage());
        } catch (Exception e) {
            // An exception thrown inside the tool arrives wrapped in InvocationTargetException;
            // unwrapping it sends the tool's own message rather than the wrapper's, which is
            // usually null.
            if (e instanceof InvocationTargetException invocationTargetException) {
                return Result.Fail(invocationTargetException.getTargetException().getMessage());
            }
            // Any other reflective or runtime failure is reported with code -2, which differs from
            // the code Fail uses for unwrapped tool errors.
            return new Result(-2, e.getMessage());
        }
        return Result.Ok();
    }

    /**
     * The return object is expected to have getErrCode, which returns an error object whose
     * getErrorCode gives an int, and getErrMessage for the text. For example an error object with
     * code 0 and message "ok" becomes Result(0, "ok"). A null or differently shaped return object
     * throws and is caught, giving a Fail with the exception message.
     */
    private Result parseRetMsg(ClassLoader classLoader, Object retMsg) {
        try {
            // The error class is loaded through the same loader as the tool, so the reflective
            // getErrorCode matches the class the returned object actually uses.
            Class<?> ErrorClass = classLoader.loadClass("com.ohos.hapsigntool.error.ERROR");
            Method getErrorCode = ErrorClass.getMethod("getErrorCode");

            Class<?> RetMsgClass = retMsg.getClass();
            Method retMsgGetErrCode = RetMsgClass.getMethod("getErrCode");
            Object errorObj = retMsgGetErrCode.invoke(retMsg);

            // invoke returns Object; the cast unboxes it, which needs the method to return an int
            // or Integer.
            int errorCode = (int) getErrorCode.invoke(errorObj);

            Method getErrMessage = RetMsgClass.getMethod("getErrMessage");
            String errMessage = (String) getErrMessage.invoke(retMsg);


            return new Result(errorCode, errMessage);

        } catch (Exception e) {
            return Result.Fail(e.getMessage());
        }
    }

    /**
     * Synchronized because worker threads can ask for loaders at the same time and HashMap is not
     * safe for concurrent writes. The parent is this server's own loader, so with the usual
     * parent-first lookup a class found on the server's classpath is used ahead of one in the jar.
     */
    private static synchronized ClassLoader getClassLoader(final URL classUrl) {
        ClassLoader classLoader = SIGNER_LOADERS.get(classUrl);
        if (classLoader == null) {
            ClassLoader parent = MyWebSocketServer.class.getClassLoader();
            classLoader = URLClassLoader.newInstance(new URL[]{classUrl}, parent);
            SIGNER_LOADERS.put(classUrl, classLoader);
        }
        return classLoader;
    }

    /**
     * A null array yields an empty array rather than null, so later calls always get an array.
     * Non-string entries are turned into text, so a number 5 becomes "5".
     */
    private static String[] jsonArrayToStringList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new String[]{};
        }
        int length = jsonArray.length();
        String[] list = new String[length];
        for (int i = 0; i < length; i++) {
            list[i] = jsonArray.optString(i);
        }
        return list;
    }

    /**
     * Unlike the signing handlers, packing uses a fresh loader for each request and closes it in
     * finally, so classes from the pack tool are not shared with other requests or with the cached
     * loaders.
     */
    private void packApp(WebSocket webSocket, String packToolJarPath, JSONObject data) {
        ClassLoader classLoader = null;
        try {
            classLoader = URLClassLoader.newInstance(new URL[]{Paths.get(packToolJarPath).toUri().toURL()},
                    MyWebSocketServer.class.getClassLoader());
            // getJSONArray throws when "command" is missing or not an array; the generic catch
            // then sends a Fail.
            JSONArray command = data.getJSONArray("command");
            String[] params = jsonArrayToStringList(command);

            Class<?> UtilityClass = classLoader.loadClass("ohos.Utility");
            Class<?> CommandParserClass = classLoader.loadClass("ohos.CommandParser");
            Object utility = UtilityClass.getDeclaredConstructor().newInstance();
            // commandParser is static and takes the Utility instance plus the argument array; it
            // fills that instance, which the following steps all read.
            Method commandParser = CommandParserClass.getMethod("commandParser", UtilityClass, String[].class);
            // The cast to Object makes the array a single argument; without it, varargs invoke
            // would spread its elements as separate arguments.
            boolean parserResult = (boolean) commandParser.invoke(null, utility, (Object) params);
            if (!parserResult) {
                webSocket.send(new Result(1012, "pack command parse args failed").toJsonString());
                return;
            }

            // The stages must run in this order: parse the arguments, verify them, compress, then
            // maybe compress again. Each stage reports false on failure, and that answers with
            // code 1012 and stops the run.
            Class<?> CompressVerifyClass = classLoader.loadClass("ohos.CompressVerify");
            Method commandVerify = CompressVerifyClass.getMethod("commandVerify", UtilityClass);
            boolean commandVerifyResult = (boolean) commandVerify.invoke(null, utility);
            if(!commandVerifyResult) {
                webSocket.send(new Result(1012, "pack command verify failed").toJsonString());
                return;
            }

            Class<?> CompressorClass = classLoader.loadClass("ohos.Compressor");
            Object compressor = CompressorClass.getDeclaredConstructor().newInstance();
            Method compressProcess = CompressorClass.getMethod("compressProcess", UtilityClass);
            boolean compressorResult = (boolean) compressProcess.invoke(compressor, utility);
            if (!compressorResult) {
                webSocket.send(new Result(1012, "pack compress failed").toJsonString());
                return;
            }

            Method getGenerateBuildHash = UtilityClass.getMethod("getGenerateBuildHash");
            boolean getGenerateBuildHashResult = (boolean) getGenerateBuildHash.invoke(utility);
            // When the parsed options ask for a build hash, force-rewrite is switched on and
            // compression runs a second time on the same Utility and Compressor. A failure there
            // gets the same 1012 reply as the first pass.
            if (getGenerateBuildHashResult) {
                Method setForceRewrite = UtilityClass.getMethod("setForceRewrite", String.class);
                setForceRewrite.invoke(utility, "true");

                boolean compressorProcessResult = (boolean) compressProcess.invoke(compressor, utility);
                if (!compressorProcessResult) {
                    webSocket.send(new Result(1012, "pack compress failed").toJsonString());
                    return;
                }
            }
            // Success is sent with code 0 and a fixed message once every stage has passed.
            webSocket.send(new Result(0, "pack success").toJsonString());
        } catch (ClassNotFoundException e) {
            webSocket.send(new Result(1007, e.getMessage()).toJsonString());
        } catch (Exception e) {
            webSocket.send(Result.Fail(e.getMessage()).toJsonString());
        } finally {
            try {
                // The pattern match also skips the close when the loader was never created,
                // because creation itself failed and classLoader is still null.
                if (classLoader instanceof URLClassLoader urlClassLoader) {
                    urlClassLoader.close();
                }
            } catch (Exception ignores) {
            }
        }
    }

}
