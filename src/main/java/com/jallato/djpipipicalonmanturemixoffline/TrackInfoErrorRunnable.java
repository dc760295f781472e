package com.jallato.djpipipicalonmanturemixoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audioplayer_1600671331_734956be73 outer;

  TrackInfoErrorRunnable(final Audioplayer_1600671331_734956be73 outer) {
    this.outer = outer;
  }

  @Override
  public void run() {
    // 3 is the progress dialog shown while the track info loads.
    outer.removeDialog(3);
    // The outer activity serves as the toast's context. No details dialog follows.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
