/*
 * Runnable that fills the owner's track-info fields from an AudioItem alone, closing dialog 3 and
 * opening dialog 2.
 */
package com.mivorio.dev763908.app1073451;

		final class Audio626072PlainTrackInfoRunnable implements Runnable {
			final Audio626072 owner;
			final AudioItem item;
			Audio626072PlainTrackInfoRunnable(Audio626072 obj, AudioItem item) {
				owner = obj;
				this.item = item;
			}
			
			@Override
			public void run() {
				owner.removeDialog(3);
				Audio626072.clearPendingTrackInfoItem(owner);
				Audio626072.clearTrackInfoTask(owner);
				// Title and description come from the item; the other fields are blanked so an
				// earlier track's values do not remain.
				owner.trackTitle = item.title;
				owner.trackArtist = "";
				owner.trackAlbum = "";
				owner.trackYear = "";
				owner.trackShoutcast = "";
				owner.trackDescription = item.description;
				
				Audio626072.resetTrackInfoScroll(owner);
				owner.showingTrackInfo = true;
				owner.showDialog(2);
			}
		}
