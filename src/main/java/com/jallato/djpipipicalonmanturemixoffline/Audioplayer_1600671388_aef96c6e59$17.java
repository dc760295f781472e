package com.jallato.djpipipicalonmanturemixoffline;

/**
 * Fills the outer track fields for one item and switches from dialog 3 to dialog 2.
 */
final class Audioplayer_1600671388_aef96c6e59$17 implements TrackMetadataListener {
   final AudioItem item;
   final Audioplayer_1600671388_aef96c6e59 outer;

   Audioplayer_1600671388_aef96c6e59$17(Audioplayer_1600671388_aef96c6e59 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata info) {
      this.outer.removeDialog(3);
      Audioplayer_1600671388_aef96c6e59.access$4900(this.outer);
      // Title and path always come from the item, whatever info holds.
      this.outer.trackTitle = this.item.title;
      if(info != null) {
         this.outer.trackArtist = info.artist;
         this.outer.trackAlbum = info.album;
         this.outer.trackYear = info.year;
      } else {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackYear = "";
      }

      this.outer.trackComment = "";
      this.outer.trackPath = this.item.path;
      Audioplayer_1600671388_aef96c6e59.access$4700(this.outer);
      // Set after every field is filled and before dialog 2 opens.
      this.outer.trackInfoLoaded = true;
      Audioplayer_1600671388_aef96c6e59.access$5100(this.outer);
      this.outer.showDialog(2);
   }
}
