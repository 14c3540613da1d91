// Stand-in for MPAndroidChart 3.0.x (not served by the registries here): only what the app calls.
package com.github.mikephil.charting.components;

public class Description {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
