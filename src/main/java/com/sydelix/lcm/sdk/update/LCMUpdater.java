/*
 * Runs an in-app update offer, from the prompt dialog through download, checksum checks, optional
 * patch merge, and install. The constructor fixes the local paths. A diff patch is used instead of
 * the full APK only when both patchUrl and patchMd5 are non-empty. showDefaultUI's positive button
 * leads to positiveButtonClickProcess, which calls download. download either fakes progress for
 * the market type or fetches the remote content length on a worker thread, checks any local file
 * against it, and starts DownloadService. When the listener's progress reports current equal to
 * total, the file is checked, merged if it is a patch, verified, and installed. Patch failures
 * clear the patch fields and restart with the full APK, and each stage records a status through
 * setUpdateExtraData.
 */
package com.sydelix.lcm.sdk.update;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydelix.lcm.common.NetworkUtils;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds one update offer. patchMd5 and patchUrl are the only fields cleared after construction,
 * and clearing them switches every later isPatch check, path choice and MD5 choice to the full
 * APK.
 */
public class LCMUpdater {

    private static final String TAG = LCMUpdater.class.getSimpleName();

    /**
     * Thirty seconds, applied only as the connect timeout of the content-length request; no read
     * timeout is set in this class.
     */
    public static final int CONNECTION_TIMEOUT_MS = 1000 * 30;
    /**
     * Any urlType other than URL_TYPE_GOOGLE_PLAY takes the download branch in download, checkMd5
     * and install.
     */
    private static final int URL_TYPE_GOOGLE_PLAY = 0;
    private static final int URL_TYPE_DOWNLOAD_BACKGROUND = 1;

    private Activity mActivity;
    private String targetAppVersion;
    private String downloadUrl;
    private boolean canSkip;
    private int urlType;
    private String fileMd5;
    private String description;
    /**
     * targetFile is set by download to whichever path it chose; isTargetFileExist falls back to
     * targetFilePath while it is still null.
     */
    private String targetFilePath;
    private File targetFile;

    private String patchUrl;
    private String patchMd5;
    /**
     * Set only when isPatch is true at construction and otherwise stays null.
     */
    private String targetPatchPath;
    /**
     * Static, so it is shared by every instance: the most recent download call replaces it, and
     * getProcessChangeListener exposes it.
     */
    private static ProcessChangeListener mProcessChangeListener;

    public LCMUpdater(Activity activity, String targetAppVersion,
            String downloadUrl, boolean canSkip, int urlType,
            String fileMd5, String description, String patchUrl, String patchMd5) {
         this.mActivity = activity;
         this.targetAppVersion = targetAppVersion;
         this.downloadUrl = downloadUrl;
         this.canSkip = canSkip;
         this.urlType = urlType;
         this.fileMd5 = fileMd5;
         this.description = description;
         // For example, with an app root of /r, package hash h and version 2.1, the full APK path
         // is /r/download/h_2.1.apk.
         this.targetFilePath = genDefaultTargetFilePath(mActivity,
            targetAppVersion);
         this.patchUrl = patchUrl;
         this.patchMd5 = patchMd5;
         if (isPatch()) {
             this.targetPatchPath = getDefaultPatchPath(mActivity,
                 targetAppVersion);
         }
    }

    public void download(final ProcessChangeListener processChangeListener) {
        LCMLog.d(TAG, "Invoke download()");
        // The start status is recorded before any check, so it is sent even when the URL is empty
        // or the device is offline; in those cases the listener gets no callback at all.
        setUpdateExtraData(ForceUpdateProcess.FORCE_UPDATE_START_DOWNLOAD);
        mProcessChangeListener = processChangeListener;
        String url = "";
        String path = "";
        // Reporting (1, 1) makes total equal current in positiveButtonClickProcess's listener.
        // checkMd5 then returns true for this type, and install redirects to the store.
        if (urlType == URL_TYPE_GOOGLE_PLAY) {
            // set fake progress
            processChangeListener.onProcessChange(1, 1);
        } else if (NetworkUtils.isOnline(mActivity)) {
            // downloadUrl must be non-empty even when the patch URL is the one that will be
            // fetched.
            if (Utils.isEmpty(downloadUrl)) {
                LCMLog.e(TAG, "Download url is empty.");
                return;
            }
            if (isPatch()) {
                url = patchUrl;
                path = targetPatchPath;
            } else {
                url = downloadUrl;
                path = targetFilePath;
            }
            final String finalUrl = url;
            final String finalPath = path;
            // targetFile must point at the chosen path before the size check, because
            // getTargetFileSize and isTargetFileExist read it.
            targetFile = new File(path);
            // The callback runs on the UI thread. expectedFileSize is -1 when the length is
            // unknown or the request failed.
            asyncGetFileSizeFromUrl(url, new OnGetFileSize() {
                @Override
                public void onGetFileSize(int expectedFileSize) {
                    int fileSize = getTargetFileSize();
                    LCMLog.d(TAG, "Compare file size." +
                            "\nlocalFileSize: " + fileSize +
                            "\nexpectedFileSize: " + expectedFileSize);
                    if (isTargetFileExist()) {
                        LCMLog.d(TAG, "File exists");
                        // With -1 the size cases cannot match, so an existing file takes the last
                        // branch and is kept. For example, a local file of 5,000 bytes against an
                        // expected 4,000 is deleted and fetched again.
                        if (expectedFileSize >= 0 && fileSize > expectedFileSize) {
                            // Download again, may target file is corrupted.
                            LCMLog.d(TAG, "Local file size > expected file size, delete and download again");
                            targetFile.delete();
                        } else if (fileSize == expectedFileSize) {
                            // When the sizes are equal and the hash matches, no download runs.
                            // Reporting (size, size) sends the listener straight into its
                            // completion path, which calls checkMd5 again.
                            if (checkMd5()) {
                                LCMLog.d(TAG, "Local file size == expected file size, and check MD5 success, return!"
                                        + "You can install it now!");
                                processChangeListener.onProcessChange(fileSize, fileSize);
                                return;
                            } else {
                                LCMLog.d(TAG, "Local file size == expected file size, but check MD5 failure, delete and download again!");
                                targetFile.delete();
                                //bs diff 下载失败，直接下全包的apk
                                if (isPatch()) {
                                    downloadFullApk();
                                    return;
                                }
                            }
                        } else {
                            // A shorter local file is left in place under the same path handed to
                            // DownloadService.
                            LCMLog.d(TAG, "Local file size < expected file size, continue download");
                        }
                    }
                    // Go to download
                    LCMLog.d(TAG, "Do download");
                    // DownloadService receives the URL and path under these two extra keys. After
                    // starting the service, this method reports no progress itself.
                    Intent intent = new Intent(mActivity,
                            DownloadService.class);
                    intent.putExtra("KeyDownloadURL",
                            finalUrl);
                    intent.putExtra("KeyDownloadPATH",
                            finalPath);
                    mActivity.startService(intent);
                }
            });
        }
    }

    /**
     * Hashes the patch file when isPatch is true, otherwise the full APK, and compares it with the
     * matching server hash, ignoring case. It records a success or failure status, except for the
     * market type, which returns true without hashing or recording.
     */
    public boolean checkMd5() {
        LCMLog.d(TAG, "Invoke checkMd5()");
        boolean result = false;
        if (urlType == URL_TYPE_GOOGLE_PLAY) {
            result = true; // If redirect_to_market, no need check.
        } else {
            String fileMd5_locale = MD5.fileCheckSum(isPatch() ? targetPatchPath : targetFilePath);
            if (isPatch()) {
                result = patchMd5.equalsIgnoreCase(fileMd5_locale);
            } else {
                result = fileMd5.equalsIgnoreCase(fileMd5_locale);
            }

            if (result) {
                LCMLog.d(TAG, "checkMd5(case insensitive) result: " + result
                        + "\nfileMd5_server: " + fileMd5
                        + "\npatchMd5_server: " + patchMd5
                        + "\nfileMd5_locale: " + fileMd5_locale);
                setUpdateExtraData(ForceUpdateProcess.UPDATE_END_DOWNLOAD_COMPLETED_SUCCESS);
            } else {
                LCMLog.e(TAG, "checkMd5(case insensitive) result: " + result
                        + "\nfileMd5_server: " + fileMd5
                        + "\npatchMd5_server: " + patchMd5
                        + "\nfileMd5_locale: " + fileMd5_locale);
                setUpdateExtraData(ForceUpdateProcess.UPDATE_END_DOWNLOAD_COMPLETED_FAIL);
            }
        }
        return result;
    }

    /**
     * 通过MD5码来校验合并后的apk是否正确
     */
    public boolean checkMd5WithPatchedApk() {
        // The merged APK is compared against fileMd5, the full APK's hash, not against patchMd5.
        LCMLog.d(TAG, "Invoke checkMd5WithPatchedApk()");
        String fileMd5_locale = MD5.fileCheckSum(getPatchedApkPath(mActivity, targetAppVersion));
        boolean result = fileMd5.equalsIgnoreCase(fileMd5_locale);

        if (result) {
            LCMLog.d(TAG, "checkMd5(case insensitive) result: " + result
                    + "\nfileMd5_server: " + fileMd5
                    + "\nfileMd5_locale: " + fileMd5_locale);
            setUpdateExtraData(ForceUpdateProcess.UPDATE_END_DOWNLOAD_COMPLETED_SUCCESS);
        } else {
            LCMLog.e(TAG, "checkMd5(case insensitive) result: " + result
                    + "\nfileMd5_server: " + fileMd5
                    + "\nfileMd5_locale: " + fileMd5_locale);
            setUpdateExtraData(ForceUpdateProcess.UPDATE_END_DOWNLOAD_COMPLETED_FAIL);
        }
        return result;
    }

    /**
     * The market type opens the store and records the redirect status. Otherwise the APK is opened
     * with ACTION_VIEW and the package-archive MIME type, started from mActivity rather than the
     * activity argument. The merged APK is used when isPatch is true.
     */
    public void install(final Activity activity) {
        LCMLog.d(TAG, "Invoke install()");
        if (urlType == URL_TYPE_GOOGLE_PLAY) {
            redirectToMarket(activity);
            setUpdateExtraData(ForceUpdateProcess.UPDATE_END_DOWNLOAD_REDIRECT_TO_MARKET);
        } else {
            Intent intentSDK = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK starts the installer as its own task.
            intentSDK.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            File file = new File(isPatch() ? getPatchedApkPath(mActivity, targetAppVersion) : targetFilePath);
            intentSDK.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            mActivity.startActivity(intentSDK);
        }
    }

    /**
     * Lifts the resume block in LCMSDK and resumes its agreement and login check, letting the app
     * go on past the update prompt.
     */
    public void continueProcessing() {
        LCMLog.w(TAG, "continueProcessing");
        LCMSDK.shouldBlockResume(false);
        LCMSDK.checkAgreementAndLogin();
    }

    public void showDefaultUI() {
        LCMLog.d(TAG, "showDefaultUI()");
        DialogInterface.OnClickListener positiveButtonOnClickListener;
        DialogInterface.OnClickListener negativeButtonOnClickListener = null;

        LCMLog.d(TAG, "canSkip:" + canSkip);
        // A negative listener exists only for skippable updates; otherwise null is passed to the
        // dialog.
        if (canSkip) {
            negativeButtonOnClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LCMLog.d(TAG, "Negative button clicked");
                    LCMUpdateDialog.getInstance(mActivity).dismiss();
                    continueProcessing();
                }
            };
        }
        positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LCMLog.d(TAG, "Positive button clicked");
                positiveButtonClickProcess();
            }
        };

        LCMLog.d(TAG, "DownloaderThread.isAlive:" + DownloaderThread.isAlive);
        // For a skippable update while a downloader thread is alive, the dialog is bypassed.
        // positiveButtonClickProcess then dismisses it, resumes the app and calls download again.
        if (canSkip && DownloaderThread.isAlive) {
            positiveButtonClickProcess();
        } else {
            final DialogInterface.OnClickListener finalNegativeButtonOnClickListener = negativeButtonOnClickListener;
            // The dialog is built inside runOnUiThread, so showDefaultUI can be called from any
            // thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LCMUpdateDialog.getInstance(mActivity).showDialog(null,
                            description,
                            null,
                            positiveButtonOnClickListener, null,
                            finalNegativeButtonOnClickListener, false);
                    // The install button calls install directly, which also allows a later retry
                    // after a checksum failure.
                    LCMUpdateDialog.getInstance(mActivity).setInstallBtnOnClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LCMUpdater.this.install(mActivity);
                        }
                    });

                }
            });
        }
    }

    /**
     * Tries the store's market scheme first, then the web listing. If no app resolves either
     * intent, it only logs.
     */
    private void redirectToMarket(Activity activity) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id="
                + activity.getPackageName()));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                    + activity.getPackageName()));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                LCMLog.e(TAG, "GooglePlay is not installed, even no browser is installed!");
            }
        }
    }

    /**
     * True only for an existing regular file, so a directory at the path counts as missing.
     */
    private boolean isTargetFileExist() {
        boolean isExist = false;
        if (targetFile == null) {
            targetFile = new File(targetFilePath);
        }
        if (targetFile.exists() && targetFile.isFile()) {
            isExist = true;
        }
        return isExist;
    }

    /**
     * Returns 0 when the file is missing; otherwise the long length is cast to int.
     */
    private int getTargetFileSize() {
        int fileSize = 0;
        if (isTargetFileExist()) {
            fileSize = (int) targetFile.length();
        }
        return fileSize;
    }

    /**
     * Starts a new thread per call. getContentLength sends the GET and returns -1 when the length
     * header is absent, and any exception is also reported as -1.
     */
    private void asyncGetFileSizeFromUrl(final String downloadUrl, final OnGetFileSize onGetFileSize) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(downloadUrl);
                    HttpURLConnection uc = (HttpURLConnection) url.openConnection();
                    uc.setConnectTimeout(CONNECTION_TIMEOUT_MS);
                    uc.setRequestMethod("GET");
                    int fileSize = uc.getContentLength();
                    // Only the header is needed, so the connection is dropped without reading the
                    // body.
                    uc.disconnect();
                    answerOnUiThread(onGetFileSize, fileSize);
                } catch (Exception e) {
                    LCMLog.e(TAG, e.getMessage(), e);
                    answerOnUiThread(onGetFileSize, -1);
                }
            }
        }).start();
    }

    /** The answer touches the dialog's views, so it runs on the UI thread. */
    private void answerOnUiThread(final OnGetFileSize onGetFileSize, final int fileSize) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onGetFileSize.onGetFileSize(fileSize);
            }
        });
    }

    private interface OnGetFileSize {
        void onGetFileSize(int expectedFileSize);
    }

    /**
     * The three path builders share the app root, the download directory, the hash of the package
     * name and the version. They differ only in the suffix: .apk, .patch and _patched.apk.
     */
    private static String genDefaultTargetFilePath(Context context, String targetAppVersion) {
        String appRoot = Utils.getAppRootDir(context);
        String md5Hash = MD5.encode2Hex(Utils.getPackageName(context));
        return appRoot + "/download/" + md5Hash + "_"
            + targetAppVersion + ".apk";
    }

    private static String getDefaultPatchPath(Context context, String targetAppVersion) {
        String appRoot = Utils.getAppRootDir(context);
        String md5Hash = MD5.encode2Hex(Utils.getPackageName(context));
        return appRoot + "/download/" + md5Hash + "_"
                + targetAppVersion + ".patch";
    }

    private static String getPatchedApkPath(Context context, String targetAppVersion) {
        String appRoot = Utils.getAppRootDir(context);
        String md5Hash = MD5.encode2Hex(Utils.getPackageName(context));
        return appRoot + "/download/" + md5Hash + "_"
                + targetAppVersion + "_patched.apk";
    }

    private void positiveButtonClickProcess() {
        // When the dialog is showing, its buttons are swapped for the progress bar. A skippable
        // update then also dismisses it and resumes the app while the download goes on.
        if (LCMUpdateDialog.getInstance(mActivity).isShowing()) {
            LCMUpdateDialog.getInstance(mActivity).getButtonParent().setVisibility(View.GONE);
            LCMUpdateDialog.getInstance(mActivity).getProgressBarParent().setVisibility(View.VISIBLE);
        }
        if (canSkip) {
            LCMUpdateDialog.getInstance(mActivity).dismiss();
            continueProcessing();
        }
        // The views are fetched once, here, and the listener below keeps writing to them even
        // after the dialog is dismissed.
        final ProgressBar pb = LCMUpdateDialog.getInstance(mActivity).getProcessbar();
        final TextView percentTv = LCMUpdateDialog.getInstance(mActivity).getPercentTextView();
        download(new ProcessChangeListener() {

            @Override
            public void onProcessChange(long totalSize, long currentSize) {
                Log.d(TAG, "downloading. currentSize: " + currentSize + "; totalSize: " + totalSize);
                if (pb != null) {
                    // Sizes are cast to int for the ProgressBar.
                    pb.setMax((int) totalSize);
                    pb.setProgress((int) currentSize);
                }
                if (percentTv != null) {
                    // For example, 2,500,000 of 10,000,000 bytes gives 25, and the market type's
                    // fake (1, 1) gives 100%.
                    int percent = (int) (currentSize * 100f / totalSize);
                    String percentStr = String.valueOf(percent) + "%";
                    percentTv.setText(percentStr);
                }
                // Completion is detected only by exact equality of the two sizes; that switches
                // the dialog to its install view and runs the checks.
                if (totalSize == currentSize) {
                    LCMUpdateDialog.getInstance(mActivity).getProgressBarParent().setVisibility(View.GONE);
                    LCMUpdateDialog.getInstance(mActivity).getInstallParent().setVisibility(View.VISIBLE);
                    boolean isOk = checkMd5();
                    LCMLog.d(TAG, "isOK:" + isOk);
                    if (isOk) {
                        if (isPatch()) {
                            // The running app's own installed APK is the base that the patch is
                            // applied to.
                            String sourceApkPath =  mActivity.getApplicationContext().getApplicationInfo().sourceDir;
                            //获取Apk的原路径，开始合并apk
                            Log.d(TAG, "current apk path: " + sourceApkPath);
                            String newApkPath = getPatchedApkPath(mActivity, targetAppVersion);
                            try {
                                // Arguments are the old APK, the output path and the patch file,
                                // in that order.
                                PatchUtil.patch(sourceApkPath, newApkPath, targetPatchPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                                //合并失败时，重新下全包
                                downloadFullApk();
                                return;
                            }
                            //通过MD5来判断补丁合成是否正确
                            if (checkMd5WithPatchedApk()) {
                                install(mActivity);
                            } else {
                                //重新下载，下载全量包
                                downloadFullApk();
                            }
                        } else {
                            install(mActivity);
                        }
                    } else {
                        // For a plain download, a mismatch is only logged; the file is not deleted
                        // or fetched again here.
                        LCMLog.w(TAG, "Check MD5 of downloaded file error");
                    }
                }
            }

            @Override
            public void onError(LCMError error) {
                LCMLog.e(TAG, "download error. " + error.toString());
                Utils.showLongToast(mActivity, error.toString());
            }
        });
    }

    /**
     * 判断是否需要进行BsDiff处理：patchMd5与patchUrl均不为空
     */
    private boolean isPatch() {
        // Both fields must be non-empty; if either is empty, every method takes the full-APK path.
        return  !TextUtils.isEmpty(patchMd5) && !TextUtils.isEmpty(patchUrl);
    }

    /**
     * Clearing both fields makes isPatch false from now on. The rerun of
     * positiveButtonClickProcess then fetches downloadUrl into targetFilePath.
     */
    private void downloadFullApk() {
        //重新下载，下载全量包
        patchMd5 = "";
        patchUrl = "";
        positiveButtonClickProcess();
    }

    public String getTargetFilePath() {
        return targetFilePath;
    }

    /**
     * Changes only the full-APK path used by later download, checkMd5 and install calls; the patch
     * and merged paths are still built from the app root.
     */
    public void setTargetFilePath(String targetFilePath) {
        this.targetFilePath = targetFilePath;
    }

    public String getTargetAppVersion() {
        return targetAppVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isCanSkip() {
        return canSkip;
    }

    public int getUrlType() {
        return urlType;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the listener from the latest download call on any instance, or null before the first
     * one.
     */
    public static ProcessChangeListener getProcessChangeListener() {
        return mProcessChangeListener;
    }

    /**
     * Status codes sent under the status key of the tracking data.
     */
    class ForceUpdateProcess {
        public static final int FORCE_UPDATE_START_DOWNLOAD = 0;
        public static final int UPDATE_END_DOWNLOAD_COMPLETED_SUCCESS = 1; // download completed
        public static final int UPDATE_END_DOWNLOAD_COMPLETED_FAIL = 2;
        public static final int UPDATE_END_DOWNLOAD_REDIRECT_TO_MARKET = 3;
    }

    @Override
    public String toString() {
        // The patch URL and patch hash are not included.
        return "{"
                + "targetAppVersion:" + targetAppVersion + ", "
                + "downloadUrl:" + downloadUrl + ", "
                + "canSkip:" + canSkip + ", "
                + "urlType:" + urlType + ", "
                + "fileMd5:" + fileMd5 + ", "
                + "description:" + description + ", "
                + "targetFilePath:" + targetFilePath
                + "}";
    }

    public interface ProcessChangeListener {
        void onProcessChange(long totalSize, long currentSize);

        void onError(LCMError error);
    }

    /**
     * Builds a new map on each call with the offer's fields, the status and the current time in
     * milliseconds, and sends it as JSON under the forceupdate key.
     */
    private void setUpdateExtraData(int status) {
        Map<String, Object> updateExtraMap = new HashMap<>();
        updateExtraMap.put("targetAppVersion", targetAppVersion);
        updateExtraMap.put("downloadUrl", downloadUrl);
        updateExtraMap.put("canSkip", canSkip);
        updateExtraMap.put("urlType", urlType);
        updateExtraMap.put("fileMd5", fileMd5);
        updateExtraMap.put("status", status);
        updateExtraMap.put("time", System.currentTimeMillis());
        JSONObject extra = new JSONObject(updateExtraMap);
        LCMSDK.setTrackData("forceupdate", extra);
    }
}
