package unnamed;

import android.view.View;

// Stand-in for the holder whose barcode view a kind 1 TaskRunnable restarts.
public final class ViewHolder {
    public final View view;

    public ViewHolder(View view) {
        this.view = view;
    }
}
