package com.mivorio.dev763908.app1073451;

final class Audio626073Closure18 implements Runnable {

    final Audio626073 owner;
    final AudioItem item;

    Audio626073Closure18(Audio626073 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio626073.access$5300(owner);
        Audio626073.access$5500(owner);

        owner.selectedUri = item.uri;
        owner.selectedTitle = "";
        owner.selectedArtist = "";
        owner.selectedAlbum = "";
        owner.selectedComment = "";
        owner.selectedName = item.name;

        Audio626073.access$5100(owner);
        owner.trackChosen = true;

        owner.showDialog(2);
    }
}
