package com.telvovik.zlgeros.update;

/**
 * 下载任务回调接口,便于处理回调的结果
 */
public interface DownloadListener {
    /**
     * 下载进度通知
     * @param progress  进度
     */
    void onProgress(int progress);

    /**
     * 下载成功时的回调
     */
    void onSuccess();

    /**
     * 下载失败时的回调
     */
    void onFailed();

    /**
     * 下载暂停时的回调
     */
    void onPaused();

    /**
     * 下载取消时的回调
     */
    void onCanceled();
}
