/*
 * Pushes connectivity changes to Weex JS. A JS call stores a callback and registers a broadcast
 * receiver for connectivity actions, and each broadcast reads the active network and sends a
 * status code through that callback. Activity destruction unregisters the receiver, but only if a
 * registration happened.
 */
package com.telvovik.zlgeros.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.weex.plugin.annotation.WeexModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

@WeexModule(name = "znetwork", lazyLoad = true)
public class NetworkModule extends WXModule {
    /**
     * Replaced by each setNetworkMonitorCallback call; while it is null, broadcasts produce no
     * callback.
     */
    private JSCallback mCallback;
    /**
     * Guards onActivityDestroy so that unregistering is attempted only after a registration.
     */
    private boolean mReceiverRegistered;

    private void invokeCallback(int status) {
        if (mCallback != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("status", status);
            // The keep-alive invocation lets the same JS callback fire on every later network
            // change instead of just once.
            mCallback.invokeAndKeepAlive(map);
        }
    }

    /**
     * 监听网络状态
     * status -1 无活动网络
     * status 0 无网络
     * status 1 数据网络
     * status 2 wifi网络
     *
     * @param jsCallback 网络状态变化回调
     */

    @JSMethod
    public void setNetworkMonitorCallback(JSCallback jsCallback) {
        mCallback = jsCallback;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mWXSDKInstance.getContext().registerReceiver(mNetworkChangeReceiver,intentFilter);
        mReceiverRegistered = true;
    }

    private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectionManager = (ConnectivityManager)mWXSDKInstance.getContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
            // No active network gives -1, while an active but unavailable one gives 0 below.
            if(networkInfo == null) {
                invokeCallback(-1);
            }
            else if (networkInfo.isAvailable()) {
                // Only the wifi and mobile types report a status; any other available type sends
                // nothing to JS.
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        invokeCallback(2);
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        invokeCallback(1);
                        break;
                }
            } else {
                invokeCallback(0);
            }
        }
    };

    @Override
    public void onActivityDestroy() {
        if (mReceiverRegistered) {
            mWXSDKInstance.getContext().unregisterReceiver(mNetworkChangeReceiver);
        }
    }
}
