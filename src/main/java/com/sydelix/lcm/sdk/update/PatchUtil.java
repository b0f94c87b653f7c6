/*
 * Rebuilds a new APK by reading the old APK and the patch fully into memory, then writing the
 * patched bytes to the new path through the jbsdiff library.
 */
package com.sydelix.lcm.sdk.update;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Applies a bsdiff patch to the installed APK, writing the new APK.
 */
public class PatchUtil {

    public static void patch(String oldApkPath, String newApkPath, String patchPath) throws IOException {
        byte[] old = Files.readAllBytes(new File(oldApkPath).toPath());
        byte[] patch = Files.readAllBytes(new File(patchPath).toPath());
        OutputStream out = new FileOutputStream(newApkPath);
        try {
            Patch.patch(old, patch, out);
        } catch (IOException e) {
            // I/O failures pass through unchanged, while any other failure from the patcher
            // becomes an IOException, so callers only have to handle one type.
            throw e;
        } catch (Exception e) {
            throw new IOException("Bad patch: " + e.getMessage(), e);
        } finally {
            // Closed even on failure, which can leave a partial file at newApkPath.
            out.close();
        }
    }
}
