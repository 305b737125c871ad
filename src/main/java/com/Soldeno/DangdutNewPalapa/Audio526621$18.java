package com.Soldeno.DangdutNewPalapa;

final class Audio526621$18 implements Runnable {

    final Audio526621 outer;
    final AudioItem item;

    Audio526621$18(final Audio526621 outer, final AudioItem item) {
    	this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio526621.access$5300(outer);
        Audio526621.access$5500(outer);
        outer.infoTitle = item.title;
        // Fallback that keeps only title and source. The other fields are cleared so earlier
        // values are not shown.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoSource = item.source;
        Audio526621.access$5100(outer);
        outer.infoPending = true;
        outer.showDialog(2);
    }
}
