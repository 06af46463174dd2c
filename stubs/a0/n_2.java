// Stand-in for an obfuscated dialog library's alert dialog builder.
package a0;

import android.content.Context;

public final class n_2 {
    public final Object Y = new i.e_2();
    private final Context context;

    public n_2(Context context) {
        this.context = context;
    }

    public i.i_2 a() {
        return new i.i_2(context, (i.e_2) Y);
    }
}
