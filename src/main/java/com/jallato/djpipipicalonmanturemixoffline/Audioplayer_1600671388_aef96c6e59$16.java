package com.jallato.djpipipicalonmanturemixoffline;

/**
 * Lookup callback tied to one item. The result is handed back to the outer class for that item.
 */
final class Audioplayer_1600671388_aef96c6e59$16 implements RawFileResolver.Listener {
   final AudioItem item;
   final Audioplayer_1600671388_aef96c6e59 outer;

   Audioplayer_1600671388_aef96c6e59$16(Audioplayer_1600671388_aef96c6e59 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onResolved(RawFileInfo result) {
      Audioplayer_1600671388_aef96c6e59.access$3200(this.outer, this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep their message; all other codes are ignored.
      switch(code) {
      case -3:
      case -1:
         this.outer.lookupMessage = message;
         return;
      default:
      }
   }
}
