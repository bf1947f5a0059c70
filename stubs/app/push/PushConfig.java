// Stand-in for the Xiaomi push SDK's push configuration bean (PushConfiguration), under the name the app uses (outside code, not available here)
package app.push;

/** Which push channels a registration may use. */
public class PushConfig {
    private boolean primaryChannelEnabled;
    private boolean secondaryChannelEnabled;

    public void setPrimaryChannelEnabled(boolean enabled) {
        primaryChannelEnabled = enabled;
    }

    public void setSecondaryChannelEnabled(boolean enabled) {
        secondaryChannelEnabled = enabled;
    }

    public boolean isPrimaryChannelEnabled() {
        return primaryChannelEnabled;
    }

    public boolean isSecondaryChannelEnabled() {
        return secondaryChannelEnabled;
    }
}
