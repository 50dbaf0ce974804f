// Stand-in for the Eros framework (not served): what a page is opened with.
package com.eros.framework.model;

import java.io.Serializable;

public class RouterModel implements Serializable {
    public String url;

    public RouterModel(String url) {
        this.url = url;
    }
}
