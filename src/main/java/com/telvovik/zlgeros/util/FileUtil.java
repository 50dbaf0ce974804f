package com.telvovik.zlgeros.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * 通过清单中声明的 FileProvider 取得文件的 content Uri, 供其他应用读取(分享、查看、安装)。
     * 文件须在 res/xml/file_paths.xml 声明的目录下。
     *
     * @param context          上下文
     * @param shareContentType 文件的分享类型, 同一文件的 Uri 与类型无关
     * @param file             文件
     */
    public static Uri getFileUri(Context context, @ShareContentType String shareContentType, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
