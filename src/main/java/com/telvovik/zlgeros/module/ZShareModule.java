/*
 * Hands a file from the public base directory of ZFileModule to other apps, either for sending
 * (shareFile) or for viewing (checkFile). Both JS methods resolve the name and pass null when the
 * file falls outside the base, and shareFile then shows a "not found" toast. For an existing file,
 * shareFile builds an intent with a content URI from FileUtil and a MIME type from getMimeType,
 * grants URI read and write permission, and opens a chooser only when some activity can handle the
 * intent.
 */
package com.telvovik.zlgeros.module;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.weex.plugin.annotation.WeexModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.telvovik.zlgeros.util.FileUtil;
import com.telvovik.zlgeros.util.ShareContentType;

import java.io.File;
import java.io.IOException;
import java.util.List;

@WeexModule(name = "zshare", lazyLoad = true)
public class ZShareModule extends WXModule {

    private static final String TAG = "zlgmcu";

    @JSMethod
    public void shareFile(String jsonStr){
        Context context = mWXSDKInstance.getContext();
        // Parses with fastjson directly rather than through the framework's ParseManager. Only
        // fileName is used, and the file is always resolved against the public base.
        ZFileModule.ZFileBean zFileBean = JSON.parseObject(jsonStr, ZFileModule.ZFileBean.class);
        String fileName = zFileBean.getFileName();
        String path = ZFileModule.getFilePath(fileName, false);
        File shareFile = new File(path);
        shareFile(context, isWithinBase(shareFile) ? shareFile : null, false);
    }

    /**
     * Applies the same canonical-prefix test as ZFileModule, but always against the public base.
     */
    private static boolean isWithinBase(File file) {
        try {
            String basePath = new File(ZFileModule.BASE_FILE_PATH).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(basePath) || target.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @JSMethod
    public void checkFile(String jsonStr){
        Context context = mWXSDKInstance.getContext();
        ZFileModule.ZFileBean zFileBean = JSON.parseObject(jsonStr, ZFileModule.ZFileBean.class);
        String fileName = zFileBean.getFileName();
        String path = ZFileModule.getFilePath(fileName, false);
        File shareFile = new File(path);
        shareFile(context, isWithinBase(shareFile) ? shareFile : null, true);
    }

    /**
     * 分享或查看文件操作
     * @param context 用于启动选择器
     * @param shareFile 要分享的文件
     * @param isCheckFile true为查看文件，false为分享文件
     */
    public void shareFile(Context context, File shareFile, boolean isCheckFile) {
        if (shareFile == null || !shareFile.exists()) {
            Toast.makeText(mWXSDKInstance.getContext(), "分享文件不存在", Toast.LENGTH_SHORT).show();
        } else {
            Intent shareIntent = new Intent();
            if (isCheckFile) {
                shareIntent.setAction(Intent.ACTION_VIEW);
            } else {
                shareIntent.setAction(Intent.ACTION_SEND);
            }
            Uri contentUri = FileUtil.getFileUri(mWXSDKInstance.getContext(), ShareContentType.FILE, shareFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // 文件类型
            String mime = getMimeType(shareFile.getAbsolutePath());
            //指定数据和类型
            shareIntent.setDataAndType(contentUri, mime);
            // setFlags replaces any flags set earlier, so the URI grants must be added after it.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 判断intent是否可以匹配，查看到intent-filter
            List<ResolveInfo> resInfoList = mWXSDKInstance.getContext().getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

            if (resInfoList != null && !resInfoList.isEmpty()) {
                String title = "分享文件";
                if (isCheckFile) {
                    title = "查看文件";
                }
                Intent chooser = Intent.createChooser(shareIntent, title);
                // The context may not be an Activity, so a new task is needed to start the
                // chooser from it.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
            } else {
                Toast.makeText(mWXSDKInstance.getContext(), "没有处理该文件的相关应用", Toast.LENGTH_LONG).show();
            }
        }
    }

    //获取文件的MIME
    private String getMimeType(String path) {
        String extension = getExtensionName(path); //加载文件类型的获取
        String type = "*/*";
        switch (extension) {
            case "csv":
                type = "text/csv";
                break;
            case "pdf":
                type = "application/pdf";
                break;
            case "xlsx":
                type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                break;
            default:
                //加载mediamatadata类型获取
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                if (null != path) {
                    try {
                        mediaMetadataRetriever.setDataSource(path);
                        type = mediaMetadataRetriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                    } catch (IllegalStateException e) {
                        return type;
                    } catch (IllegalArgumentException e) {
                        return type;
                    } catch (RuntimeException e) {
                        return type;
                    } finally {
                        try {
                            mediaMetadataRetriever.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
        }
        return type;
    }

    /**
     * 获取文件后缀名
     *
     * @param filename 文件名
     * @return 后缀名，无后缀时返回原文件名
     */
    public String getExtensionName(String filename) {
        // "report.csv" gives "csv". "notes." has its dot at the last character and comes back
        // whole, and a name without a dot also comes back unchanged. For a full path the last dot
        // in any segment counts: "/x/dir.v2/file" gives "v2/file".
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }
}
