/*
 * Groups Robolectric shadow classes. The four empty ones declare no @Implementation methods, so
 * only their inherited ShadowViewGroup or ShadowActivity behaviour applies to those types. The
 * last one answers the SDK-sandbox activity check with false for every intent.
 */
package net.velrolia.ehealth.host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/** Host set-up: empty shadows so the real TabHost, TabActivity and ActivityGroup run their tab activities. */
public class PassThroughShadows {
    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {}

    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ShadowActivity {}

    @Implements(ActivityGroup.class)
    public static class ActivityGroupShadow extends ShadowActivity {}

    /**
     * isInAndroidSdk = false lets Robolectric accept a shadow named by a class string that is not
     * in the public SDK.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class SandboxAuthorityShadow {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
