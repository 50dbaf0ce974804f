// Stand-in for the Eros framework (not served): the activity that shows pages. It is opened with
// a RouterModel, hands its start, stop and destroy on to its pages, and hands the answers to
// permission requests to the PermissionManager.
package com.eros.framework.activity;

import android.app.Activity;
import android.os.Bundle;

import com.eros.framework.manager.ManagerFactory;
import com.eros.framework.manager.impl.PermissionManager;
import com.eros.framework.model.RouterModel;
import com.taobao.weex.WXSDKInstance;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWeexActivity extends Activity {
    public static final String ROUTER_PARAM = "routerParam";

    private final List<WXSDKInstance> mPages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public RouterModel getRouterParam() {
        return (RouterModel) getIntent().getSerializableExtra(ROUTER_PARAM);
    }

    /**
     * The page is now shown in this activity.
     */
    public void addPage(WXSDKInstance page) {
        mPages.add(page);
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (WXSDKInstance page : mPages) {
            page.onActivityStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (WXSDKInstance page : mPages) {
            page.onActivityStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (WXSDKInstance page : mPages) {
            page.onActivityDestroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ManagerFactory.getManagerService(PermissionManager.class)
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
