// Stand-in for the Eros framework (not served): the page activity that the app starts with.
package com.eros.framework.activity;

public class MainActivity extends AbstractWeexActivity {
}
