package fr.allarel.prophetes1;

import android.os.AsyncTask;

/**
 * A background lookup behind the track-info dialog. The screens keep the running one in a single
 * field and only ever cancel it; a cancelled task reports nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
