/*
 * Stands in for the SDK-sandbox check of android.app.ActivityThread: at
 * SDK 35 Robolectric calls it with a null system context when an ActivityGroup's
 * LocalActivityManager starts a child activity, which throws. No intent of this app is an SDK
 * sandbox activity, as on a phone without such sandboxes.
 */
package standin;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
