// Stand-in for the SDK signer of the sign tool, which the server loads by reflection: see README.
// Signs every regular file of the inFile directory and writes each signature beside it as <file>.sig.
package com.huawei.hmos.security.pki.sdk.sign;

import com.huawei.hmos.security.pki.sdk.entity.SignSdkLocalParam;
import com.ohos.hapsigntool.HapSignTool;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.stream.Stream;

public class SdkSigner {

    public void signSdkLocal(SignSdkLocalParam param) throws Exception {
        PrivateKey key = HapSignTool.loadKey(param.keyStoreFile, param.keyStorePwd, param.keyAlias, param.keyPwd);
        try (InputStream cert = Files.newInputStream(Path.of(param.signCertFile))) {
            CertificateFactory.getInstance("X.509").generateCertificate(cert);
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(Path.of(param.inFile))) {
            files = walk.filter(file -> Files.isRegularFile(file) && !file.toString().endsWith(".sig")).toList();
        }
        for (Path file : files) {
            Files.write(Path.of(file + ".sig"), HapSignTool.sign(key, param.signAlg, Files.readAllBytes(file)));
        }
    }
}
