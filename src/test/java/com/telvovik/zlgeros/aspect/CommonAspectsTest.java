/*
 * Checks under Robolectric the behaviour the app expects from framework and Weex classes. It
 * covers CircleTextView titles, content descriptions on text views, toolbar icon sizing, alert
 * dialog theme and buttons, and window flags on the login page. It also covers input event
 * filtering, border stroke caps, multipart upload file names and a pager that does not swipe.
 * Private state is read through field. Uploads go to a local MockWebServer through upload, which
 * waits for the request and then for the callback posted to the main looper.
 */
package com.telvovik.zlgeros.aspect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.eros.framework.activity.AbstractWeexActivity;
import com.eros.framework.activity.MainActivity;
import com.eros.framework.http.okhttp.callback.StringCallback;
import com.eros.framework.manager.ManagerFactory;
import com.eros.framework.manager.impl.AxiosManager;
import com.eros.framework.manager.impl.ModalManager;
import com.eros.framework.model.RouterModel;
import com.eros.framework.view.CircleTextView;
import com.eros.framework.view.NoScrollViewPager;
import com.eros.framework.view.TableView;
import com.eros.widget.view.BaseToolBar;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXInput;
import com.taobao.weex.ui.view.WXTextView;
import com.taobao.weex.ui.view.border.BorderDrawable;
import com.telvovik.zlgeros.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonAspectsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private static Object field(Object target, Class<?> type, String name) throws Exception {
        // getDeclaredField only sees fields declared on type itself, so type must be the class
        // that declares name, not a subclass.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void circleTitleDotsBecomePeriods() throws Exception {
        CircleTextView view = new CircleTextView(mContext);
        // The title is set with three middle-dot characters, and the stored titleText must hold
        // three ASCII periods instead.
        view.setTitleText("⋅⋅⋅");
        assertEquals("...", field(view, CircleTextView.class, "titleText"));
    }

    @Test
    public void testIdKeptAfterTextLayout() {
        WXComponent<WXTextView> text = new WXComponent<WXTextView>(new WXSDKInstance(mContext),
                new WXDomObject("1", 100, 20), null) {
            @Override
            protected WXTextView initComponentHostView(Context context) {
                return new WXTextView(context);
            }
        };
        text.createView();
        assertFalse(text.setProperty("testId", "title"));
        // Setting a new text layout must not wipe the content description that testId gave the
        // view.
        text.getHostView().setTextLayout(new StaticLayout("Hello", new TextPaint(), 100,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false));
        assertEquals("title", text.getHostView().getContentDescription());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void toolbarIconsSizedWithBackIcon() {
        BaseToolBar toolbar = new BaseToolBar(mContext);
        ImageView left = toolbar.findViewById(R.id.toolbar_left_icon);
        ImageView right = toolbar.findViewById(R.id.toolbar_right_icon);
        assertEquals(60, left.getLayoutParams().width);
        assertEquals(70, right.getLayoutParams().height);
        assertEquals(R.drawable.back, shadowOf(left.getDrawable()).getCreatedFromResId());
        assertEquals(0, right.getPaddingRight());
        assertEquals(5, right.getPaddingTop());
    }

    @Test
    public void alertInAppCompatThemeWithCancelOnlyWhenTitled() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        boolean[] ok = {false};
        ModalManager.BmAlert.showAlert(activity, "T", "M", "OK", (d, w) -> ok[0] = true, "Cancel", null,
                "hint", "desc", false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's context must carry the AppCompat light alert theme rather than the
        // activity's own theme.
        assertEquals(R.style.Theme_AppCompat_Light_Dialog_Alert,
                ((android.view.ContextThemeWrapper) dialog.getContext()).getThemeResId());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's listener only runs once the main looper is idled, so ok[0] is
        // checked after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ok[0]);
        // An empty cancel text with the last flag true must leave the negative button hidden.
        ModalManager.BmAlert.showAlert(activity, "T", "M", "OK", null, "", null, null, null, true);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void loginPageDrawsUnderStatusBar() {
        // Only the route URL differs between the two launches: the same intent is reused below
        // with Home.js.
        Intent intent = new Intent(mContext, MainActivity.class).putExtra(AbstractWeexActivity.ROUTER_PARAM,
                new RouterModel("http://localhost/pages/Login.js"));
        Activity login = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A Login.js page must lay out behind the status bar and draw the bar background, while
        // the Home.js page keeps no UI flags.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE,
                login.getWindow().getDecorView().getSystemUiVisibility());
        assertNotEquals(0, login.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        intent.putExtra(AbstractWeexActivity.ROUTER_PARAM, new RouterModel("http://localhost/pages/Home.js"));
        Activity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(0, home.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void inputEventsSkipSetValueAndRepeats() {
        List<Object> values = new ArrayList<>();
        WXSDKInstance page = new WXSDKInstance(mContext) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> data) {
                // Each event is stored as ref, type and value joined, so "2inputa" means ref 2,
                // type input, value a.
                values.add(ref + type + data.get("value"));
            }
        };
        WXInput input = new WXInput(page, new WXDomObject("2", 100, 30), null);
        input.createView();
        input.addEvent("input");
        // The second identical text must not fire and the value set through setProperty must not
        // fire, so only "a" and "bc" are reported.
        input.getHostView().setText("a");
        input.getHostView().setText("a");
        input.setProperty("value", "b");
        input.getHostView().setText("bc");
        assertEquals(List.of("2inputa", "2inputbc"), values);
    }

    @Test
    public void borderDrawnWithButtCaps() throws Exception {
        BorderDrawable border = new BorderDrawable();
        border.setBounds(0, 0, 20, 20);
        // Drawing once onto a 20×20 bitmap makes the drawable use its private paint before the cap
        // is read.
        border.draw(new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        assertEquals(Paint.Cap.BUTT, ((Paint) field(border, BorderDrawable.class, "mPaint")).getStrokeCap());
    }

    /**
     * Sends one upload to a local server that answers "done" and returns the recorded request.
     * answer receives the response body or the error text.
     */
    private RecordedRequest upload(String path, Map<String, String> params, String[] answer) throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("done"));
            server.start();
            ManagerFactory.getManagerService(AxiosManager.class).upload(server.url("/up").toString(), path,
                    params, new HashMap<>(), new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            answer[0] = e.toString();
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            answer[0] = response;
                        }
                    });
            // takeRequest waits up to 5 s and returns null if no request arrived.
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            // The callback is posted to the main looper, which is idled every 20 ms, up to 100
            // times (about 2 s), until answer is set.
            for (int i = 0; i < 100 && answer[0] == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return request;
        }
    }

    @Test
    public void fileUploadedUnderNewName() throws Exception {
        File file = File.createTempFile("photo", ".png");
        Files.write(file.toPath(), "PNG".getBytes());
        Map<String, String> params = new HashMap<>();
        // With fileName "x", the part must be named x.png: the name comes from the param and the
        // extension from the file's .png suffix.
        params.put("fileName", "x");
        String[] answer = {null};
        String body = upload(file.getPath(), params, answer).getBody().readUtf8();
        assertTrue(body, body.contains("filename=\"x.png\"") && body.contains("PNG"));
        assertEquals("done", answer[0]);
    }

    @Test
    public void uploadWithoutNameOrExtension() throws Exception {
        // An empty suffix gives a file with no extension, and no fileName param is passed. The
        // part name must then be 36 hex digits and dashes plus .jpg.
        File file = File.createTempFile("photo", "");
        String body = upload(file.getPath(), new HashMap<>(), new String[1]).getBody().readUtf8();
        assertTrue(body, body.matches("(?s).*filename=\"[0-9a-f-]{36}\\.jpg\".*"));
    }

    @Test
    public void tablePagerDoesNotSwipe() {
        TableView table = new TableView(mContext);
        NoScrollViewPager pager = (NoScrollViewPager) table.getChildAt(0);
        // A two-page adapter gives the pager somewhere it could swipe to, so a refusal means
        // something.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
        });
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // A down event must be neither intercepted nor consumed, so no swipe can start.
        assertFalse(pager.onInterceptTouchEvent(down) || pager.onTouchEvent(down));
    }
}
