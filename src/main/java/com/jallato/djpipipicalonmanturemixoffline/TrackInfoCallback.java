/*
 * Fills the outer activity's track info fields once metadata arrives. It removes the progress
 * dialog, takes the title and description from the AudioItem and the artist, album and genre from
 * the metadata, then refreshes the info view and shows the details dialog.
 */
package com.jallato.djpipipicalonmanturemixoffline;

final class TrackInfoCallback implements TrackMetadataListener {

  final AudioItem item;
  final Audioplayer_1600671331_734956be73 outer;

  TrackInfoCallback(final Audioplayer_1600671331_734956be73 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public void onMetadataLoaded(final TrackMetadata metadata) {
    // 3 is the progress dialog shown while the track info loads.
    outer.removeDialog(3);
    outer.onTrackInfoReady();

    outer.infoTitle = item.title;

    // A null metadata leaves artist, album and genre empty rather than null.
    if (null != metadata) {
      outer.infoArtist = metadata.artist;
      outer.infoAlbum = metadata.album;
      outer.infoGenre = metadata.genre;
    } else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }

    outer.infoComment = "";
    outer.infoDescription = item.description;

    outer.updateInfoView();

    outer.showingDetails = true;

    outer.showUiElements();

    // 2 is the track details dialog.
    outer.showDialog(2);
  }
}
