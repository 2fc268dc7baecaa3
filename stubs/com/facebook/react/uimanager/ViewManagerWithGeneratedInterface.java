/* Stand-in for React Native's ViewManagerWithGeneratedInterface: marks the setter and command
 * interfaces generated for a view manager. */
package com.facebook.react.uimanager;

public interface ViewManagerWithGeneratedInterface {
}
