package fr.allarel.prophetes1;

import android.widget.Toast;

final class Audio39449_TrackInfoUnavailable implements Runnable {
    final Audio39449 audio;

    Audio39449_TrackInfoUnavailable(Audio39449 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio39449.GETTING_TRACK_INFO_DIALOG);
        // Closes the progress dialog and shows a long toast. The item is not marked loaded.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
