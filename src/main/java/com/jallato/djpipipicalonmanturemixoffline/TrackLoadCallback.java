/*
 * Passes the result of resolving an AudioItem's raw file back to the outer activity: the resolved
 * file info is stored for that item, and some errors record the file name.
 */
package com.jallato.djpipipicalonmanturemixoffline;

final class TrackLoadCallback implements RawFileResolver.Listener {

  private final AudioItem item;
  final Audioplayer_1600671331_734956be73 outer;

  TrackLoadCallback(final Audioplayer_1600671331_734956be73 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public void onResolved(final RawFileInfo fileInfo) {
    outer.storeRawFilePath(item, fileInfo);
  }

  @Override
  public void onError(final String file, final int errorCode) {
    // Only the codes -3 and -1 set failedFile; any other error code is ignored.
    if (errorCode == -3 || errorCode == -1) {
      outer.failedFile = file;
    }
  }
}
