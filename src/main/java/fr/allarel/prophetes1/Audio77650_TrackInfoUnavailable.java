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
    activity.removeDialog(3);
    // Closes dialog 3 first; duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
