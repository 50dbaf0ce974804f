/*
 * Lets Weex JS check and request one Android permission at a time. checkPermission answers with a
 * map holding hasPermission, while the two request methods answer with a bare boolean.
 * checkAndRequestPermission enters the request flow through requestPermission only when the
 * platform check reports a plain denial, so JS receives the same boolean shape on every path.
 */
package com.telvovik.zlgeros.module;

import android.support.v4.content.PermissionChecker;

import com.alibaba.weex.plugin.annotation.WeexModule;
import com.eros.framework.manager.ManagerFactory;
import com.eros.framework.manager.impl.PermissionManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@WeexModule(name = "permission")
public class PermissionModule extends WXModule {
    private static final String TAG = "PermissionModule";

    /**
     * 检查权限
     *
     * @param permission 权限
     * @param callback 结果回调
     */
    @JSMethod
    public void checkPermission(String permission,JSCallback callback) {
     PermissionManager permissionManager = ManagerFactory.getManagerService(
                PermissionManager.class);
        boolean hasPermission = permissionManager.hasPermissions(mWXSDKInstance.getContext(),
                permission);
        Map<String, Boolean> map = new HashMap<>();
        // The result reaches JS as {hasPermission: true or false}, unlike the bare boolean passed
        // by the request methods.
        map.put("hasPermission", hasPermission);
        callback.invoke(map);
    }

    /**
     * 请求单项权限
     * @param permission 权限
     * @param callback 结果回调
     */
    @JSMethod
    public void requestPermission(String permission,final JSCallback callback) {
        PermissionManager permissionManager = ManagerFactory.getManagerService(
                PermissionManager.class);
        // Whichever listener method fires decides the single answer: granted gives true, while a
        // denial or a rejected request both give false.
        permissionManager.requestPermissions(mWXSDKInstance.getContext(), new PermissionManager.PermissionListener() {
            @Override
            public void onPermissionsGranted(List<String> permissions) {
                /**
                 * 返回true
                 */
                callback.invoke(true);
            }

            @Override
            public void onPermissionsDenied(List<String> rejPermissions) {
                /**
                 * 返回false
                 */
                callback.invoke(false);
            }


            /**
             * 请求权限异常
             */
            @Override
            public void onPermissionRequestRejected() {
                callback.invoke(false);
            }
        },permission);
    }

    /**
     * 控制权限请求流程
     * @param permission 权限
     * @param callback  结果回调
     */
    @JSMethod
    public void checkAndRequestPermission(String permission,final JSCallback callback){
        // Each of the three PermissionChecker codes maps to one outcome: granted answers true at
        // once, denied triggers a request, and denied by app op answers false without asking.
        int result = PermissionChecker.checkSelfPermission(mWXSDKInstance.getContext(),permission);
        if (result == PermissionChecker.PERMISSION_GRANTED) {
            callback.invoke(true);
        } else if (result == PermissionChecker.PERMISSION_DENIED){
            requestPermission(permission,callback);
        } else if (result == PermissionChecker.PERMISSION_DENIED_APP_OP){
            // A permission blocked through app ops is reported as refused rather than requested
            // again.
            callback.invoke(false);
        }
    }
}
