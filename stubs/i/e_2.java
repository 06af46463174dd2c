// Stand-in for an obfuscated dialog library's alert dialog parameters.
package i;

import android.content.DialogInterface;

public final class e_2 {
    public CharSequence d;
    public CharSequence f;
    public CharSequence g;
    public DialogInterface.OnClickListener h;
    public CharSequence i;
}
