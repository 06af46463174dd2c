// Stand-in for an obfuscated dialog library's alert dialog.
package i;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

public final class i_2 extends AlertDialog {
    public i_2(Context context, e_2 params) {
        super(context);
        setTitle(params.d);
        setMessage(params.f);
        setButton(BUTTON_POSITIVE, params.g, params.h);
        setButton(BUTTON_NEGATIVE, params.i, (DialogInterface.OnClickListener) null);
    }

    public Button b(int which) {
        return getButton(which);
    }
}
