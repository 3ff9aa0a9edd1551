/*
 * Decides whether a downloaded package may be installed. It reads the archive's package name and
 * signing certificates through PackageManager and requires the name to match the running app. It
 * then accepts the package only if one certificate's SHA-256 equals the pinned
 * TRUSTED_CERT_SHA256. Rejection is always signalled by an exception, so verify returns normally
 * only on a match.
 */
package com.syveto.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ApkTrustVerifier {
    static final String TRUSTED_CERT_SHA256 = "03be39ec540fdd49ee7a4f06e76a9ccee626bf0a4b5468a591afe5596bb68c8d";

    private ApkTrustVerifier() {}

    static void verify(Context context, File apk) throws Exception {
        PackageManager pm = context.getPackageManager();
        // From API 28 the platform fills SigningInfo, including key rotation history. Older
        // releases fill only the legacy signatures array.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        // A null result means the file could not be parsed as a package.
        if (info == null) throw new Exception("无法读取更新包信息");
        if (!context.getPackageName().equals(info.packageName)) {
            throw new Exception("更新包包名不一致，已阻止安装");
        }
        String expected = normalize(TRUSTED_CERT_SHA256);
        for (String got : fingerprints(info)) {
            if (expected.equals(normalize(got))) return;
        }
        throw new Exception("更新包签名证书不可信，已阻止安装");
    }

    static String trustedFingerprint() {
        return TRUSTED_CERT_SHA256;
    }

    // SHA-256 digests of the archive's signing certificates
    private static List<String> fingerprints(PackageInfo info) throws Exception {
        ArrayList<String> out = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
            SigningInfo signingInfo = info.signingInfo;
            // With several signers, every current signer is checked. With a single signer, its
            // whole rotation history is checked, so a package signed with a newer key whose
            // history contains the pinned certificate still passes.
            Signature[] signatures = signingInfo.hasMultipleSigners()
                    ? signingInfo.getApkContentsSigners()
                    : signingInfo.getSigningCertificateHistory();
            addFingerprints(out, signatures);
        } else if (info.signatures != null) {
            addFingerprints(out, info.signatures);
        }
        if (out.isEmpty()) throw new Exception("更新包没有可验证签名");
        return out;
    }

    private static void addFingerprints(List<String> out, Signature[] signatures) throws Exception {
        if (signatures == null) return;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature sig : signatures) {
            out.add(hex(digest.digest(sig.toByteArray())));
            digest.reset();
        }
    }

    private static String normalize(String value) {
        // This lets an upper-case, colon-separated form such as "AB:CD" compare equal to "abcd".
        return value == null ? "" : value.replace(":", "").replace(" ", "").toLowerCase(Locale.US);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xFF));
        return out.toString();
    }
}
