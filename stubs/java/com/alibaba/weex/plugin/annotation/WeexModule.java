// Stand-in for the Weex plugin annotation (not served): names a class as a page module.
package com.alibaba.weex.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WeexModule {
    String name();

    boolean lazyLoad() default false;

    boolean globalRegistration() default false;
}
