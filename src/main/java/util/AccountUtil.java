package util;

import android.app.Activity;
import android.view.View;

import com.torvetor.client.R;
import com.torvetor.client.TorvetorApp;

import app.util.CacheCleaner;
import app.util.DialogUtil;

/** The "clear account" action: after a confirmation, wipes the app's local data and logs out. */
public class AccountUtil {

    public static void clearAccount(final TorvetorApp app, final Activity activity) {
        DialogUtil.createConfirmDialog(activity, activity.getString(R.string.setting_clear_account),
                activity.getString(R.string.clear_account_confirm),
                new DialogUtil.DialogButtonListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }, activity.getString(R.string.cancel), new DialogUtil.DialogButtonListener() {
                    @Override
                    public void onClick(View v) {
                        CacheCleaner.clearAllCaches(app);
                        app.logout("clear account");
                    }
                }, activity.getString(R.string.confirm)).show();
    }
}
