package fr.allarel.prophetes1;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast saying track info could not be fetched.
 */
final class Audio65946_TrackInfoUnavailable implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(Audio65946.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    Audio65946_TrackInfoUnavailable(Audio65946 activity) {
        super();
        owner = activity;
    }

    /**
     * A reference to the parent activity.
     */
    private final Audio65946 owner;
}
