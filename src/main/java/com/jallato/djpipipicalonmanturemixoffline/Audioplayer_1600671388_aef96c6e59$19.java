package com.jallato.djpipipicalonmanturemixoffline;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 without opening dialog 2.
 */
final class Audioplayer_1600671388_aef96c6e59$19 implements Runnable {
   final Audioplayer_1600671388_aef96c6e59 outer;

   Audioplayer_1600671388_aef96c6e59$19(Audioplayer_1600671388_aef96c6e59 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
