// Stand-in for the Eros framework (not served): turns the JSON a page sends into objects, on fastjson.
package com.eros.framework.manager.impl;

import com.alibaba.fastjson.JSON;

public class ParseManager {
    public <T> T parseObject(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
