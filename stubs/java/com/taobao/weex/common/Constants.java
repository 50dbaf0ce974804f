// Stand-in for the Weex runtime (not served): names of events and attributes.
package com.taobao.weex.common;

public class Constants {
    public interface Event {
        String INPUT = "input";
    }

    public interface Name {
        String VALUE = "value";
    }
}
