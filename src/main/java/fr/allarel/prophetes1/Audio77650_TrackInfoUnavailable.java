/*
 * Closes the activity's waiting dialog and shows a long toast saying track info could not be got;
 * no track-info field changes.
 */
package fr.allarel.prophetes1;

import android.widget.Toast;

final class Audio77650_TrackInfoUnavailable
  implements Runnable
{
  final Audio77650 activity;

  Audio77650_TrackInfoUnavailable(Audio77650 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audio77650.DIALOG_WAIT_FOR_TRACK_INFO_ID);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
