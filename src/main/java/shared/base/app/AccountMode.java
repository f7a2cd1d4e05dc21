package shared.base.app;

import android.content.Context;

import com.belrazo.binder.ui.util.AppUtil;

/** Whether the app keeps several accounts (M0). */
public class AccountMode {
    public static boolean isMultiAccount(Context context) {
        return AppUtil.isM0(context);
    }
}
