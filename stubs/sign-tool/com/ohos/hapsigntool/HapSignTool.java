// Stand-in for the OpenHarmony sign tool (hap-sign-tool), which the server loads by reflection: see README.
// LOCAL_SIGN signs the input with the keystore's key; REMOTE_SIGN (the signing server can't be had) appends the input's SHA-256.
package com.ohos.hapsigntool;

import com.ohos.entity.Mode;
import com.ohos.entity.SignAppParameters;
import com.ohos.entity.VerifyProfileParameters;
import com.ohos.hapsigntool.error.ERROR;
import com.ohos.hapsigntool.error.RetMsg;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;

public class HapSignTool {

    public static RetMsg signApp(SignAppParameters params) {
        Path inFile = Path.of(params.inFile);
        if (!Files.isRegularFile(inFile)) {
            return new RetMsg(ERROR.FILE_NOT_FOUND, "inFile not found: " + params.inFile);
        }
        String signed = String.format("signed %s: %s %s %s %s", inFile.getFileName(), params.mode, params.inForm,
                params.signCode, params.profileSigned);
        try {
            byte[] input = Files.readAllBytes(inFile);
            if (params.mode == Mode.REMOTE_SIGN) {
                String[][] required = {{"signServer", params.signServer}, {"signerPlugin", params.signerPlugin},
                        {"onlineAuthMode", params.onlineAuthMode}, {"userName", params.userName}, {"userPwd", params.userPwd}};
                for (String[] field : required) {
                    if (field[1] == null) {
                        return new RetMsg(ERROR.COMMAND_ERROR, field[0] + " is missing");
                    }
                }
                write(params.outFile, input, MessageDigest.getInstance("SHA-256").digest(input));
                return new RetMsg(ERROR.SUCCESS, signed + " on " + params.signServer + " as " + params.userName);
            }
            PrivateKey key = loadKey(params.keyStoreFile, params.keystorePwd, params.keyAlias, params.keyPwd);
            // The output here is the input bytes followed by the raw signature. The OpenHarmony
            // tool instead writes its signature into a signing block inside the package.
            write(params.outFile, input, sign(key, params.signAlg, input));
            return new RetMsg(ERROR.SUCCESS, signed);
        } catch (KeyStoreException e) {
            return new RetMsg(ERROR.KEYSTORE_ERROR, e.getMessage());
        } catch (UnrecoverableKeyException e) {
            return new RetMsg(ERROR.KEY_ERROR, e.getMessage());
        } catch (Exception e) {
            return new RetMsg(ERROR.SIGN_ERROR, e.toString());
        }
    }

    public static RetMsg verifyProfile(VerifyProfileParameters params) {
        Path inFile = Path.of(params.inFile);
        if (!Files.isRegularFile(inFile)) {
            return new RetMsg(ERROR.FILE_NOT_FOUND, "inFile not found: " + params.inFile);
        }
        try {
            // Copies inFile to outFile unchanged and reports success without checking any
            // signature. The OpenHarmony tool's verify-profile checks the profile's signature.
            Files.copy(inFile, Path.of(params.outFile), StandardCopyOption.REPLACE_EXISTING);
            return new RetMsg(ERROR.SUCCESS, "verified " + inFile.getFileName());
        } catch (IOException e) {
            return new RetMsg(ERROR.IO_ERROR, e.toString());
        }
    }

    public static PrivateKey loadKey(String keyStoreFile, char[] keyStorePwd, String keyAlias, char[] keyPwd) throws Exception {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(new File(keyStoreFile), keyStorePwd);
        } catch (IOException e) {
            throw new KeyStoreException("cannot open keystore " + keyStoreFile + ", wrong password? " + e.getMessage());
        }
        if (!keyStore.isKeyEntry(keyAlias)) {
            throw new UnrecoverableKeyException("no key with alias " + keyAlias);
        }
        return (PrivateKey) keyStore.getKey(keyAlias, keyPwd);
    }

    public static byte[] sign(PrivateKey key, String signAlg, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(signAlg == null ? "SHA256withECDSA" : signAlg);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    private static void write(String outFile, byte[] input, byte[] signature) throws IOException {
        try (OutputStream out = Files.newOutputStream(Path.of(outFile))) {
            out.write(input);
            out.write(signature);
        }
    }
}
