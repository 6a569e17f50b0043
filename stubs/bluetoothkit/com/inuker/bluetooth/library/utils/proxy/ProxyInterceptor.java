/*
 * Stand-in for BluetoothKit (com.inuker.bluetooth.library), which no registry here serves.
 * Written from what this project calls, not from the library; only the members the app uses.
 */
package com.inuker.bluetooth.library.utils.proxy;

import java.lang.reflect.Method;

/** A hook that may intercept a proxied call; true means the call was handled. */
public interface ProxyInterceptor {
    boolean onIntercept(Object object, Method method, Object[] args);
}
