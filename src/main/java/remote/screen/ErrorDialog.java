/*
 * Shows an error alert whose only button, Exit, finishes the app activity. Each run builds and
 * shows a new dialog, which Android requires to happen on the UI thread.
 */
package remote.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.e1c.mobile.App;
import com.nwp.mobile_wms.R;

public class ErrorDialog implements Runnable {
    public final App app;
    public ErrorDialog(App app) {
        this.app = app;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(app).setTitle(
                R.string.error).setMessage(R.string.err_libs)
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        app.finish();
                    }
                }).create().show();
    }
}
