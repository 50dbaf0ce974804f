/*
 * Changes the behaviour of the Eros and Weex view and manager classes at runtime through AspectJ
 * advice, with one advice for each intercepted method or field write. The around advices either
 * rewrite an argument and then proceed, or run their own code instead of the original body, as
 * they do for alerts, uploads and "input" event registration. The after advices run once the
 * target method returns and use reflection on private fields to adjust views, paints and pagers.
 * Reflection failures are caught and printed, so a renamed framework field stops the adjustment
 * and is only logged. The only shared state is the single aspect instance that the static
 * initializer creates.
 */
package com.telvovik.zlgeros.aspect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eros.framework.activity.AbstractWeexActivity;
import com.eros.framework.http.okhttp.OkHttpUtils;
import com.eros.framework.http.okhttp.builder.PostFormBuilder;
import com.eros.framework.http.okhttp.callback.StringCallback;
import com.eros.framework.model.RouterModel;
import com.eros.framework.utils.AppUtils;
import com.eros.framework.view.NoScrollViewPager;
import com.eros.framework.view.TableView;
import com.eros.widget.view.BMReceiverTextView;
import com.eros.widget.view.BaseToolBar;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.common.Constants;
import com.taobao.weex.ui.component.AbstractEditComponent;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.view.WXTextView;
import com.taobao.weex.ui.view.border.BorderDrawable;
import com.taobao.weex.utils.WXUtils;
import com.telvovik.zlgeros.R;
import com.telvovik.zlgeros.util.DensityUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * The advice methods are instance methods, so join points reach them through the instance that
 * aspectOf returns.
 */
@Aspect
public class CommonAspects {

    /**
     * Set once by the static initializer, and stays null if constructing the aspect threw.
     */
    public static CommonAspects singletonInstance = null;
    /**
     * Holds whatever was thrown while building the instance during class initialisation, so
     * aspectOf can report why no instance exists.
     */
    private static Throwable initFailureCause;

    /**
     * Returns the single instance. When initialisation failed, it throws NoAspectBoundException
     * naming this aspect with the recorded cause instead of returning null.
     */
    public static CommonAspects aspectOf() {
        if (singletonInstance == null) {
            throw new NoAspectBoundException("com.telvovik.zlgeros.aspect.CommonAspects", initFailureCause);
        }
        return singletonInstance;
    }

    public static boolean hasAspect() {
        return singletonInstance != null;
    }
    private static final String TAG = "CommonAspects";
    static {
        // Catching Throwable stops a constructor failure from surfacing as an
        // ExceptionInInitializerError; the cause is kept for aspectOf instead.
        try {
            postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }

    private static void postClinit() {
        singletonInstance = new CommonAspects();
    }

    /**
     * Intercepts every write to the titleText field and replaces the three dot-operator characters
     * with three ASCII periods before the write goes ahead. Any other value is written unchanged,
     * and exceptions from the write are printed, not rethrown.
     */
    @Around("set(String com.eros.framework.view.CircleTextView.titleText)")
    public void aroundSetCircleTextViewTitleText(ProceedingJoinPoint joinPoint) {
        String string = (String) joinPoint.getArgs()[0];
        if (string.equals("⋅⋅⋅")) {
            string = "...";
        }
        try {
            joinPoint.proceed(new String[]{string});
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * A "testId" property never reaches the original setProperty. Its value, converted to a string
     * with an empty default, becomes the host view's content description, and the method reports
     * false. Every other property proceeds normally and returns the original result, or false if
     * the original throws.
     */
    @Around("execution(* com.taobao.weex.ui.component.WXComponent.setProperty(..))")
    public boolean aroundWXComponentSetProperty(ProceedingJoinPoint joinPoint) {
        boolean result = false;
        Object[] args = joinPoint.getArgs();
        if (((String) args[0]).equals("testId")) {
            WXComponent target = (WXComponent) joinPoint.getTarget();
            String value = WXUtils.getString(args[1], "");
            target.getHostView().setContentDescription(value);
        } else {
            try {
                result = (boolean) joinPoint.proceed();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Sets the private mIsLabelSet flag of the text view to true before the original setTextLayout
     * runs. Because proceed sits in the same try block, a missing or inaccessible field means the
     * original call is skipped and only the stack trace is printed.
     */
    @Around("execution(* com.taobao.weex.ui.view.WXTextView.setTextLayout(..))")
    public void aroundWXTextViewSetTextLayout(ProceedingJoinPoint joinPoint) {

        WXTextView target = (WXTextView) joinPoint.getTarget();

        Class reflectClass = target.getClass();
        try {
            Field field = reflectClass.getDeclaredField("mIsLabelSet");
            field.setAccessible(true);
            field.set(target, true);
            joinPoint.proceed();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after the toolbar builds its views, then restyles the inflated child view.
     */
    @After("execution(* com.eros.widget.view.BaseToolBar.initView(..))")
    public void afterBaseToolBarInitView(JoinPoint joinPoint) {


        BaseToolBar baseToolBar = (BaseToolBar)joinPoint.getTarget();
        Class reflectClass = baseToolBar.getClass();
        try {
            // getDeclaredField searches only the exact runtime class. If the toolbar is a
            // subclass, the field is not found and the restyle is skipped with a printed stack
            // trace.
            Field childViewField = reflectClass.getDeclaredField("mChildView");
            childViewField.setAccessible(true);
            View childView = (View) childViewField.get(baseToolBar);
            setChildViewLayoutParams(childView);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the child view to contain the left icon, right icon, title and right-text ids. The
     * 30 and 35 dp sizes go through DensityUtil.dp2px, while the margin and padding increments
     * below are raw pixels.
     */
    private void setChildViewLayoutParams(View childView){

        Context context = WXEnvironment.getApplication().getApplicationContext();
        int leftIconSize = DensityUtil.dp2px(context, 30);
        int rightIconSize = DensityUtil.dp2px(context, 35);
        ImageView leftIcon = (ImageView) childView.findViewById(R.id.toolbar_left_icon);
        // New params are built from the icon's current ones. The left icon ends up 30 dp square,
        // vertically centred, with a five-pixel right margin and the back drawable.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(leftIcon.getLayoutParams());
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.width = leftIconSize;
        params.height = leftIconSize;
        params.rightMargin = 5;
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        leftIcon.setLayoutParams(params);
        leftIcon.setImageResource(R.drawable.back);

        ImageView rightIcon = (ImageView) childView.findViewById(R.id.toolbar_right_icon);
        params = new RelativeLayout.LayoutParams(rightIcon.getLayoutParams());
        params.width = rightIconSize;
        params.height = rightIconSize;
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        rightIcon.setLayoutParams(params);

        // The current left padding plus five pixels is applied to the left, top and bottom, and
        // the right padding is set to zero. With an original left padding of 10, the result is 15,
        // 15, 0, 15.
        int padding = rightIcon.getPaddingLeft() + 5;
        rightIcon.setPadding(padding,padding,0,padding);

        BMReceiverTextView title = (BMReceiverTextView) childView.findViewById(R.id.toolbar_title);
        // setTextSize with a bare float uses scaled pixels, so the title is 18 sp.
        title.setTextSize(18);

        BMReceiverTextView rightText = (BMReceiverTextView) childView.findViewById(R.id.toolbar_right_text);
        rightText.setTypeface(Typeface.DEFAULT);
    }


    private static final String DATA = "data";
    private static final String RESULT = "result";
    private static final String RESULT_OK = "success";
    private static final String RESULT_FAILED = "failed";
    /**
     * Replaces BmAlert.showAlert completely, since proceed is never called, with a standard alert
     * dialog using the AppCompat light alert theme.
     */
    @Around("execution(* com.eros.framework.manager.impl.ModalManager.BmAlert.showAlert(*,String,String,String,*,String,*,String,String,boolean))")
    public void aroundShowAlert(ProceedingJoinPoint joinPoint){

        Object[] args = joinPoint.getArgs();
        Context ctx = (Context) args[0];
        String title = (String) args[1];
        String message = (String) args[2];
        String okTitle = (String) args[3];
        DialogInterface.OnClickListener okListener = (DialogInterface.OnClickListener) args[4];
        String cancelTitle = (String) args[5];
        DialogInterface.OnClickListener cancelListener = (DialogInterface.OnClickListener) args[6];
        String hintTitle = (String) args[7];
        String hintDescription = (String) args[8];
        boolean cancelable = (boolean) args[9];


        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(title).setMessage(message)
                .setPositiveButton(okTitle, okListener).setCancelable(cancelable);
        // TextUtils.isEmpty treats both null and "" as empty, so in either case the dialog gets
        // only the positive button.
        if (!TextUtils.isEmpty(cancelTitle)) {
            builder.setNegativeButton(cancelTitle, cancelListener);
        }



        AlertDialog mBmAlert = builder.create();

        // The context is cast to Activity, so callers must pass an Activity. The dialog is shown
        // only while that activity is not finishing.
        if (mBmAlert != null && !mBmAlert.isShowing() && !((Activity)ctx).isFinishing()) {
            mBmAlert.show();
        }
    }

    /**
     * After any Weex activity is created, only the page whose router URL ends with "/Login.js"
     * gets an edge-to-edge layout. This happens only on API 21 or later.
     */
    @After("execution(* com.eros.framework.activity.AbstractWeexActivity.onCreate(..))")
    public void afterAbstractWeexActivityOnCreate(JoinPoint joinPoint) {

        AbstractWeexActivity ac = (AbstractWeexActivity)joinPoint.getTarget();
        RouterModel routerModel = ac.getRouterParam();
        if (routerModel!= null && routerModel.url!= null && routerModel.url.endsWith("/Login.js")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = ac.getWindow();
                View decorView = window.getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                // The translucent-status flag is cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
                // added so the window paints the status bar itself. The layout flags let the
                // content extend beneath the status bar.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                decorView.setSystemUiVisibility(option);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            }
        }
    }

    /**
     * For the "input" event the original addEvent is not run; instead, a text watcher is attached
     * that fires the event using the component's private state. Every other event type proceeds
     * unchanged.
     */
    @Around("execution(* com.taobao.weex.ui.component.AbstractEditComponent.addEvent(..))")
    public void aroundAbstractEditComponentAddEvent(ProceedingJoinPoint joinPoint){

        String eventType = (String) joinPoint.getArgs()[0];
        if (eventType.equals(Constants.Event.INPUT)) {

            AbstractEditComponent abstractEditComponent = (AbstractEditComponent) joinPoint.getTarget();
            abstractEditComponent.addTextChangedListener(new TextWatcher() {

                // Belongs to this one watcher. It becomes true the first time the component's DOM
                // object and attributes are present during a change.
                boolean hasChangeForDefaultValue = false;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // The private fields and the fireEvent method are looked up on
                    // AbstractEditComponent itself on every text change, so the lookups also work
                    // for subclasses.
                    try {
                            Class reflectClass = AbstractEditComponent.class;
                            Field mIgnoreNextOnInputEventField = reflectClass.getDeclaredField("mIgnoreNextOnInputEvent");
                            mIgnoreNextOnInputEventField.setAccessible(true);
                            Boolean mIgnoreNextOnInputEvent = (Boolean) mIgnoreNextOnInputEventField.get(abstractEditComponent);
                            Field mBeforeTextField = reflectClass.getDeclaredField("mBeforeText");
                            mBeforeTextField.setAccessible(true);
                            String mBeforeText = (String) mBeforeTextField.get(abstractEditComponent);
                            Method m = reflectClass.getDeclaredMethod("fireEvent",String.class,String.class);
                            m.setAccessible(true);


                        // A pending ignore flag swallows exactly one change: the flag is reset to
                        // false and no event fires.
                        if (mIgnoreNextOnInputEvent) {
                            mIgnoreNextOnInputEventField.set(abstractEditComponent,false);
                        } else {
                            // Only a real change fires an event; if the text equals the stored
                            // previous text, nothing happens. For example, with a previous text of
                            // "ab" and the user typing "c", the stored text becomes "abc" and
                            // fireEvent("input", "abc") is invoked.
                            if (!mBeforeText.equals(s.toString())) {
                                mBeforeTextField.set(abstractEditComponent,s.toString());
                                if (!hasChangeForDefaultValue) {
                                    if (!(abstractEditComponent.getDomObject() == null
                                            || abstractEditComponent.getDomObject().getAttrs() == null)) {
                                        WXUtils.getString(
                                                abstractEditComponent.getDomObject().getAttrs().get(Constants.Name.VALUE), null);
                                        hasChangeForDefaultValue = true;

                                    }
                                }
                                if (!mIgnoreNextOnInputEvent) {
                                    m.invoke(abstractEditComponent,Constants.Event.INPUT,s.toString());
                                }
                            }
                        }
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        } else {
            try {
                joinPoint.proceed();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * After preparePaint configures the border paint, its stroke cap is set to BUTT. Each stroke
     * then ends exactly at its endpoints instead of extending by half the stroke width, as round
     * or square caps would.
     */
    @After("execution(* com.taobao.weex.ui.view.border.BorderDrawable.preparePaint(..))")
    public void afterBorderDrawablePreparePaint(JoinPoint joinPoint) {

        BorderDrawable borderDrawable = (BorderDrawable) joinPoint.getTarget();
        try {
            Field mPaintField = BorderDrawable.class.getDeclaredField("mPaint");
            mPaintField.setAccessible(true);
            Paint mPaint = (Paint) mPaintField.get(borderDrawable);
            mPaint.setStrokeCap(Paint.Cap.BUTT);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }



    /**
     * Replaces the upload entirely. The file at filepath is posted as the multipart field "file"
     * together with the given form params and headers, and the response goes to the caller's
     * StringCallback.
     */
    @Around("execution(* com.eros.framework.manager.impl.AxiosManager.upload(String, String, *, *, *))")
    public void aroundAxiosManagerUpload(ProceedingJoinPoint joinPoint){
        Object[] args = joinPoint.getArgs();
        final String url = (String)args[0];
        final String filepath = (String)args[1];
        final Map<String, String> uploadParams = (Map<String, String>)args[2];
        final Map<String, String> heads = (Map<String, String>)args[3];
        StringCallback stringCallback = (StringCallback)args[4];
        PostFormBuilder postFormBuilder = OkHttpUtils.post().url(url).params(uploadParams).headers(heads);
        // 自动重命名上传文件
        String fileExtName = AppUtils.getFileExtName(filepath);
        // A non-empty "fileName" param names the file; otherwise a random UUID does. With no
        // usable extension the name ends in ".jpg", so a fileName of "avatar" and an extensionless
        // path give "avatar.jpg".
        String fileName = TextUtils.isEmpty(uploadParams.get("fileName")) ? UUID.randomUUID().toString()
                : uploadParams.get("fileName");
        if (TextUtils.isEmpty(fileExtName)) {
            fileExtName = "jpg";
        }
        postFormBuilder.addFile("file", fileName + "." + fileExtName, new File(filepath))
                .build()
                .execute(stringCallback);
    }


    /**
     * Once the table view has built its views, this reads the private viewpager field and sets its
     * no-scroll flag. A lookup failure leaves the pager unchanged and only prints the trace.
     */
    @After("execution(* com.eros.framework.view.TableView.initView(..))")
    public void afterTableViewInitView(JoinPoint joinPoint){

        try {
            TableView mTableView = (TableView)joinPoint.getTarget();
            Class<?> reflectClass = mTableView.getClass();
            Field viewpagerField = reflectClass.getDeclaredField("viewpager");
            viewpagerField.setAccessible(true);
            NoScrollViewPager viewpager = (NoScrollViewPager) viewpagerField.get(mTableView);
            viewpager.setNoScroll(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }
}
