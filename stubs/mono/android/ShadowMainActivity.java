// Stand-in for the .NET for Android runtime under Robolectric: on a device the runtime binds the
// natives of valvoza.MainActivity to its managed peer through JNI; this shadow does it here.
package mono.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(className = "valvoza.MainActivity", isInAndroidSdk = false)
public class ShadowMainActivity extends ShadowActivity {
  @Implementation
  protected void n_onCreate(Bundle savedInstanceState) throws Throwable {
    // The managed override calls base.OnCreate first
    reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    Runtime.invoke(realActivity, "n_onCreate", savedInstanceState);
  }

  @Implementation
  protected void n_onNewIntent(Intent intent) throws Throwable {
    Runtime.invoke(realActivity, "n_onNewIntent", intent);
  }

  @Implementation
  protected void n_onActivityResult(int requestCode, int resultCode, Intent data) throws Throwable {
    Runtime.invoke(realActivity, "n_onActivityResult", requestCode, resultCode, data);
  }

  @ForType(Activity.class)
  interface ActivityReflector {
    @Direct
    void onCreate(Bundle savedInstanceState);
  }
}
