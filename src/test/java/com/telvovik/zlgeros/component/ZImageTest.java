/*
 * Exercises ZImage and ZImageMarker in a 400×300 layout inside the main activity. It covers
 * loading, pinch and pan, clicks, long clicks, the base64 snapshot, and markers that are placed,
 * tapped and dragged. Each event the page fires is recorded as ref, type, pointId and position,
 * and assertLast checks the latest one. Positions are fractions of the displayed picture rect, so
 * they follow zoom and pan. Pictures come from a MockWebServer fed by http, and touch sends
 * multi-pointer events straight to the layout.
 */
package com.telvovik.zlgeros.component;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.InputDevice;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.eros.framework.activity.MainActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.dom.WXDomObject;
import com.telvovik.zlgeros.view.ImageLayout;
import com.telvovik.zlgeros.view.ImageMarker;
import com.telvovik.zlgeros.view.photoview.PhotoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZImageTest {
    private final List<Object[]> mEvents = new ArrayList<>();
    private final MockWebServer mServer = new MockWebServer();
    private Activity mActivity;
    private WXSDKInstance mInstance;
    private ZImage mImage;
    private ImageLayout mLayout;
    private PhotoView mPhoto;
    private long mDown;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mInstance = new WXSDKInstance(mActivity) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> data) {
                mEvents.add(new Object[]{ref, type, data.get("pointId"), data.get("position")});
            }
        };
        mImage = new ZImage(mInstance, new WXDomObject("img", 400, 300), null);
        mImage.createView();
        mLayout = mImage.getImageLayout();
        mPhoto = (PhotoView) mLayout.getChildAt(0);
        mActivity.setContentView(mLayout, new ViewGroup.LayoutParams(400, 300));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
        // Glide keeps one process-wide instance, and tearing it down keeps one test's loads from
        // reaching the next.
        Glide.tearDown();
    }

    private static byte[] png(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private String http(int w, int h) {
        // Each call queues one response, and the server hands responses out in order whatever the
        // path.
        mServer.enqueue(new MockResponse().setBody(new Buffer().write(png(w, h))));
        return mServer.url("/" + w + "x" + h + ".png").toString();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Idles the main looper every 10 ms, up to 500 times (about 5 s), so results posted from
        // Glide's threads arrive. The last assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void load(String src) throws InterruptedException {
        // Waiting for the drawable to change means loading the same src twice in a row would time
        // out.
        Drawable old = mPhoto.getDrawable();
        mImage.setProperty("src", src);
        waitFor(() -> mPhoto.getDrawable() != old);
    }

    private ZImageMarker marker(String position) {
        WXDomObject dom = new WXDomObject("mk", 20, 40);
        dom.getAttrs().put("src", "local:///back");
        dom.getAttrs().put("markerPosition", position);
        dom.getAttrs().put("pointId", "p1");
        dom.getAttrs().put("draggable", true);
        ZImageMarker marker = new ZImageMarker(mInstance, dom, mImage);
        marker.createView();
        return marker;
    }

    private ImageMarker loadWith(ZImageMarker marker) throws InterruptedException {
        load(http(200, 100));
        waitFor(() -> marker.getWidget() != null && marker.getWidget().getWidth() > 0
                && marker.getWidget().getDrawable() != null);
        return marker.getWidget();
    }

    /** Sends one event of pointers (x, y, x, y, ...) to the image layout, as the window would. */
    private void touch(int action, float... xy) {
        // Pointer ids equal their index.
        int n = xy.length / 2;
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The down time is kept from the last ACTION_DOWN, so every event of one gesture shares
        // it.
        mDown = action == ACTION_DOWN ? now : mDown;
        mLayout.dispatchTouchEvent(obtain(mDown, now, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** Spreads two fingers about the centre from 200 px apart to 400: the zoom grows by 400 / 300. */
    private void pinch() {
        touch(ACTION_DOWN, 100, 150);
        // The second finger goes down as pointer index 1, encoded in the action bits.
        touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 100, 150, 300, 150);
        touch(ACTION_MOVE, 50, 150, 350, 150);
        touch(ACTION_MOVE, 0, 150, 400, 150);
        touch(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, 0, 150, 400, 150);
        touch(ACTION_UP, 0, 150);
    }

    /** Holds still for the marker's long press, then moves dx and lets go. */
    private void drag(float x, float y, float dx) throws InterruptedException {
        touch(ACTION_DOWN, x, y);
        Thread.sleep(305);
        touch(ACTION_MOVE, x, y);
        touch(ACTION_MOVE, x + dx, y);
        touch(ACTION_UP, x + dx, y);
    }

    private void assertLast(String ref, String type, String pointId, float sx, float sy) {
        Object[] event = mEvents.get(mEvents.size() - 1);
        assertArrayEquals(new Object[]{ref, type, pointId}, new Object[]{event[0], event[1], event[2]});
        assertArrayEquals(new float[]{sx, sy}, (float[]) event[3], 0.01f);
    }

    @Test
    public void showsHttpBmlocalAndLocalSrc() throws Exception {
        load(http(200, 100));
        // A 200×100 picture fits at scale min(400/200, 300/100) = 2, which gives 400×200 centred
        // vertically from 50 to 250.
        assertEquals(new RectF(0, 50, 400, 250), mLayout.getDisplayRect());
        File file = new File(mActivity.getFilesDir(), "bundle/img/a.png");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png(100, 300));
        load("bmlocal://img/a.png");
        assertEquals(new RectF(150, 0, 250, 300), mLayout.getDisplayRect());
        load("local:///back");
        assertEquals(new RectF(50, 0, 350, 300), mLayout.getDisplayRect());
        // Resizing to 200×300 refits the last picture: its 300×300 rect becomes 200×200, centred
        // from 50 to 250.
        mLayout.setLayoutParams(new FrameLayout.LayoutParams(200, 300));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new RectF(0, 50, 200, 250), mLayout.getDisplayRect());
    }

    @Test
    public void zoomsPansAndShowsFullPicture() throws Exception {
        load(http(200, 100));
        pinch();
        assertEquals(4 / 3F, mPhoto.getScale(), 0.01F);
        RectF zoomed = mLayout.getDisplayRect();
        assertEquals(400 * 4 / 3F, zoomed.width(), 1);
        touch(ACTION_DOWN, 200, 150);
        // A one-finger move of 50 px left pans the zoomed picture by the same 50 px.
        touch(ACTION_MOVE, 150, 150);
        touch(ACTION_UP, 150, 150);
        assertEquals(zoomed.left - 50, mLayout.getDisplayRect().left, 0.01F);
        mImage.showFullPicture();
        assertEquals(1, mPhoto.getScale(), 0.001F);
        assertEquals(new RectF(0, 50, 400, 250), mLayout.getDisplayRect());
        // Pinch, pan and showFullPicture fire no page event.
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void firesClickAndLongClick() throws Exception {
        load(http(200, 100));
        touch(ACTION_DOWN, 100, 100);
        touch(ACTION_UP, 100, 100);
        // (100, 100) on the rect 0,50–400,250 gives (100 / 400, 50 / 200) = (0.25, 0.25).
        assertLast("img", "click", "1", 0.25F, 0.25F);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        touch(ACTION_DOWN, 160, 100);
        touch(ACTION_UP, 160, 100);
        assertLast("img", "click", "1", 0.4F, 0.25F);
        touch(ACTION_DOWN, 300, 200);
        // Holding for 1 s of looper time makes this press a longClick at (300 / 400, 150 / 200) =
        // (0.75, 0.75).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(ACTION_UP, 300, 200);
        assertLast("img", "longClick", "1", 0.75F, 0.75F);
        assertEquals(3, mEvents.size());
    }

    @Test
    public void getViewBase64() throws Exception {
        load(http(200, 100));
        Object[] result = new Object[1];
        mImage.getViewBase64(new JSCallback() {
            public void invoke(Object data) {
                result[0] = data;
            }

            public void invokeAndKeepAlive(Object data) {
            }
        });
        Map<?, ?> map = (Map<?, ?>) result[0];
        assertEquals(400, map.get("width"));
        assertEquals(300, map.get("height"));
        byte[] bytes = Base64.decode((String) map.get("base64String"), Base64.NO_WRAP);
        Bitmap shot = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(400, shot.getWidth());
        assertEquals(300, shot.getHeight());
    }

    @Test
    public void markerAddedOnceLaidOutFiresClickAndDragEnd() throws Exception {
        ZImageMarker marker = marker("[0.5,0.5]");
        // Before the picture loads the layout holds only the PhotoView, so the marker has not been
        // added yet.
        assertEquals(1, mLayout.getChildCount());
        ImageMarker view = loadWith(marker);
        // [0.5, 0.5] is the point (200, 150). The 20×40 marker has its bottom centre there, so x =
        // 200 − 10 and y = 150 − 40.
        assertEquals(190, view.getX(), 0.01F);
        assertEquals(110, view.getY(), 0.01F);
        // (200, 130) lies inside the marker's box (190–210, 110–150), so the tap goes to the
        // marker and not the image.
        touch(ACTION_DOWN, 200, 130);
        touch(ACTION_UP, 200, 130);
        assertLast("mk", "click", "p1", 0.5F, 0.5F);
        drag(200, 130, 40);
        // The drag moves the point 40 px right to x 240, reported as 240 / 400 = 0.6.
        assertLast("mk", "dragEnd", "p1", 0.6F, 0.5F);
        mLayout.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        // After another layout pass the marker stays at the dropped point: 240 − 10 = 230.
        assertEquals(230, view.getX(), 0.01F);
    }

    @Test
    public void markerFollowsTheZoomedRectAndDropsRelativeToIt() throws Exception {
        ImageMarker view = loadWith(marker("[0.25,0.75]"));
        pinch();
        RectF rect = mLayout.getDisplayRect();
        float x = rect.left + rect.width() / 4;
        float y = rect.top + rect.height() * 3 / 4;
        assertEquals(x - 10, view.getX(), 0.01F);
        assertEquals(y - 40, view.getY(), 0.01F);
        // Pressing 20 px above the point hits the middle of the 40 px marker. The dropped x is
        // measured against the zoomed rect.
        drag(x, y - 20, 40);
        assertLast("mk", "dragEnd", "p1", (x + 40 - rect.left) / rect.width(), 0.75F);
    }

    @Test
    public void pressTooShortToDragIsAClick() throws Exception {
        ImageMarker view = loadWith(marker("[0.5,0.5]"));
        touch(ACTION_DOWN, 200, 130);
        // Without the 305 ms hold the move starts no drag: the marker stays put and the release
        // counts as a click.
        touch(ACTION_MOVE, 240, 130);
        touch(ACTION_UP, 240, 130);
        assertEquals(190, view.getX(), 0.01F);
        assertLast("mk", "click", "p1", 0.5F, 0.5F);
    }

    @Test
    public void propsUpdateTheMarker() throws Exception {
        ZImageMarker marker = marker("[0.5,0.5]");
        marker.setProperty("markerPosition", "[0.25,0.75]");
        marker.setProperty("pointId", "p2");
        ImageMarker view = loadWith(marker);
        // [0.25, 0.75] is (100, 200), so the marker sits at 100 − 10 and 200 − 40.
        assertEquals(90, view.getX(), 0.01F);
        assertEquals(160, view.getY(), 0.01F);
        marker.setProperty("draggable", false);
        // With draggable false the held drag leaves x at 90; once it is true again, the same drag
        // moves it to 130.
        drag(100, 180, 40);
        assertEquals(90, view.getX(), 0.01F);
        marker.setProperty("draggable", true);
        drag(100, 180, 40);
        assertEquals(130, view.getX(), 0.01F);
        marker.setProperty("src", http(10, 10));
        waitFor(() -> view.getDrawable().getIntrinsicWidth() == 10);
        marker.setProperty("markerPosition", "[1,1]");
        // The position applies at once: [1, 1] is (400, 250), and x is still offset by half of 20.
        assertEquals(390, view.getX(), 0.01F);
        touch(ACTION_DOWN, 400, 240);
        touch(ACTION_UP, 400, 240);
        // The click reports p2 and the position set last, not the one left by the drag.
        assertLast("mk", "click", "p2", 1, 1);
    }
}
