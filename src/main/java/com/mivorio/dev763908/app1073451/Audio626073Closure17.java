package com.mivorio.dev763908.app1073451;

final class Audio626073Closure17 implements TrackInfoCallback {

    final Audio626073 owner;
    final AudioItem item;

    Audio626073Closure17(Audio626073 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        Audio626073.access$5300(owner);

        owner.selectedUri = item.uri;
        if (info != null) {
            owner.selectedTitle = info.title;
            owner.selectedArtist = info.artist;
            owner.selectedAlbum = info.album;
        } else {
            owner.selectedTitle = "";
            owner.selectedArtist = "";
            owner.selectedAlbum = "";
        }
        owner.selectedComment = "";
        owner.selectedName = item.name;

        Audio626073.access$5100(owner);
        owner.trackChosen = true;

        Audio626073.access$5500(owner);

        owner.showDialog(2);
    }
}
