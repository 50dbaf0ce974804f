// Stand-in for the Eros framework (not served): the framework's HTTP manager, handing requests on
// to okhttp3.
package com.eros.framework.manager.impl;

public class AxiosManager {
}
