// Stand-in for the Eros framework (not served): the result of a request as a page receives it.
package com.eros.framework.model;

import java.util.Map;

public class AxiosResultBean {
    public Integer status;
    public String message;
    public Object data;
    public Map header;

    public AxiosResultBean(Integer status, String message, Object data, Map header) {
        this.status = status;
        this.message = message;
        this.data = data;
        this.header = header;
    }
}
