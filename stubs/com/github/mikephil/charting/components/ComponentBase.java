// Stand-in for MPAndroidChart's chart components (the library is not served by Maven Central):
// only the switch this app calls.
package com.github.mikephil.charting.components;

public class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
