package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import org.melrera.linkvpn.R;

/**
 * The rating prompt: a short message and the button that leads to the store page.
 */
public class RateDialog extends Dialog {
    public final View rateButton;

    public RateDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rate_dialog);
        rateButton = findViewById(R.id.rateButton);
    }
}
