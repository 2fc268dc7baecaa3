/* Stand-in for React Native's Promise: how a module settles a JavaScript call. The caller
 * (JavaScript, here a test) supplies it. */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);

    void reject(String code, Throwable throwable);
}
