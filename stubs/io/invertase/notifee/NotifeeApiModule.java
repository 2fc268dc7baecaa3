/* Stand-in for the notifee library's NotifeeApiModule. No notification can ask for another main
 * component here, so the default given is returned. */
package io.invertase.notifee;

public final class NotifeeApiModule {
    private NotifeeApiModule() {
    }

    public static String getMainComponent(String defaultComponent) {
        return defaultComponent;
    }
}
