// Stand-in for mehdi.sakout.fancybuttons.FancyButton (FancyButtons library, not served by a registry):
// an XML-inflatable button view. The app only uses the View API on it (click, enable, visibility),
// so it is a plain Button that shows its android:text.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {

    public FancyButton(Context context) {
        super(context);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FancyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
