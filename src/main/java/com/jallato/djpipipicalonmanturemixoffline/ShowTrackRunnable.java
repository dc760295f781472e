package com.jallato.djpipipicalonmanturemixoffline;

/**
 * Shows details using only the item's title and description. Other fields are blanked so no
 * earlier track's values remain.
 */
final class ShowTrackRunnable implements Runnable {
  final AudioItem item;
  final Audioplayer_1600671331_734956be73 outer;

  ShowTrackRunnable(final Audioplayer_1600671331_734956be73 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public void run() {
    // 3 is the progress dialog shown while the track info loads.
    outer.removeDialog(3);
    outer.onTrackInfoReady();

    outer.showUiElements();

    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;

    outer.updateInfoView();
    outer.showingDetails = true;
    // 2 is the track details dialog.
    outer.showDialog(2);
  }
}
