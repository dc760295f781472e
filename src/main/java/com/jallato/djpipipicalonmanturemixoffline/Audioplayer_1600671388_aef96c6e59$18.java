package com.jallato.djpipipicalonmanturemixoffline;

/**
 * Same result as a null TrackMetadata, except that access$5100 runs before the fields are filled, not
 * after.
 */
final class Audioplayer_1600671388_aef96c6e59$18 implements Runnable {
   final AudioItem item;
   final Audioplayer_1600671388_aef96c6e59 outer;

   Audioplayer_1600671388_aef96c6e59$18(Audioplayer_1600671388_aef96c6e59 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audioplayer_1600671388_aef96c6e59.access$4900(this.outer);
      Audioplayer_1600671388_aef96c6e59.access$5100(this.outer);
      this.outer.trackTitle = this.item.title;
      // Cleared so no values from an earlier track are shown.
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
      this.outer.trackComment = "";
      this.outer.trackPath = this.item.path;
      Audioplayer_1600671388_aef96c6e59.access$4700(this.outer);
      this.outer.trackInfoLoaded = true;
      this.outer.showDialog(2);
   }
}
