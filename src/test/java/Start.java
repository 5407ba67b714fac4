import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the launcher does and prints what its screen shows: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    print(Robolectric.buildActivity(valvoza.MainActivity.class).setup().get().getWindow().getDecorView());
  }

  static void print(View view) {
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      System.out.println(text.length() > 0 || text.getHint() == null ? text.getText() : "[" + text.getHint() + "]");
    }
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
  }
}
