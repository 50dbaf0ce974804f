// Stand-in for the Eros framework (not served): the activity that shows a page. It is opened with
// a RouterModel and hands the answers to permission requests to the PermissionManager.
package com.eros.framework.activity;

import android.app.Activity;
import android.os.Bundle;

import com.eros.framework.manager.ManagerFactory;
import com.eros.framework.manager.impl.PermissionManager;
import com.eros.framework.model.RouterModel;

public abstract class AbstractWeexActivity extends Activity {
    public static final String ROUTER_PARAM = "routerParam";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public RouterModel getRouterParam() {
        return (RouterModel) getIntent().getSerializableExtra(ROUTER_PARAM);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ManagerFactory.getManagerService(PermissionManager.class)
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
