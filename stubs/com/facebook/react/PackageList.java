/* Stand-in for React Native's generated PackageList: the autolinked packages. Autolinking is a
 * build step of the JavaScript toolchain, absent here, and no autolinked package is in the
 * project, so the list starts empty. */
package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;

public class PackageList {
    private final ArrayList<ReactPackage> packages = new ArrayList<>();

    public PackageList(Application application) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return packages;
    }
}
