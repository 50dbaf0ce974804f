// Stand-in for the Weex runtime (not served): the base of the input components, whose host is an
// EditText; it sends the page an input event for each change of the text.
package com.taobao.weex.ui.component;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.Constants;
import com.taobao.weex.dom.WXDomObject;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractEditComponent extends WXComponent<EditText> {
    /** Set when the page sets the value, so that this change is not sent back as input. */
    private boolean mIgnoreNextOnInputEvent;
    private String mBeforeText = "";

    public AbstractEditComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    /**
     * Called by the runtime for each event that the page listens to.
     */
    public void addEvent(String type) {
        if (Constants.Event.INPUT.equals(type)) {
            addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mIgnoreNextOnInputEvent) {
                        mIgnoreNextOnInputEvent = false;
                        return;
                    }
                    mBeforeText = s.toString();
                    fireEvent(Constants.Event.INPUT, mBeforeText);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    public void addTextChangedListener(TextWatcher watcher) {
        getHostView().addTextChangedListener(watcher);
    }

    @WXComponentProp(name = Constants.Name.VALUE)
    public void setValue(String value) {
        mIgnoreNextOnInputEvent = true;
        getHostView().setText(value);
    }

    private void fireEvent(String type, String value) {
        Map<String, Object> params = new HashMap<>();
        params.put(Constants.Name.VALUE, value);
        getInstance().fireEvent(getRef(), type, params);
    }
}
