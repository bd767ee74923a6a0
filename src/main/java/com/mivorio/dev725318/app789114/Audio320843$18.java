package com.mivorio.dev725318.app789114;

final class Audio320843$18 implements Runnable {
    final Audio320843 outer;

    @Override
    public final void run() {
        // Fallback that shows the dialog with only title and description, all other fields blank.
        outer.removeDialog(3);
        Audio320843.clearTrackInfoState(outer);
        // Refresh runs before the new fields are set, so the dialog is refreshed again when shown.
        Audio320843.refreshTrackInfoDialog(outer);
        outer.gTrackinfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio320843.prepareTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;

    Audio320843$18(final Audio320843 audio, final AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }
}
