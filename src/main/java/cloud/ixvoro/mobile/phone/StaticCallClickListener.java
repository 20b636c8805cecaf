/*
 * Every click runs CallActivity.mergeConference, whichever view was clicked.
 */
package cloud.ixvoro.mobile.phone;

import android.view.View;

public final class StaticCallClickListener implements View.OnClickListener {

    @Override
    public final void onClick(final View v) {
        CallActivity.mergeConference();
    }
}
