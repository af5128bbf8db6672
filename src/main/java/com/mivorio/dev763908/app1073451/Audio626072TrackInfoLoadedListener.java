/*
 * Listener that receives loaded TrackInfo for one AudioItem, copies it into the owner's track-info
 * fields with the item's title and description, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev763908.app1073451;

		final class Audio626072TrackInfoLoadedListener implements TrackInfoListener {
			final Audio626072 owner;
			final AudioItem item;
			Audio626072TrackInfoLoadedListener(Audio626072 obj, AudioItem item) {
				owner = obj;
				this.item = item;
			}
			
			@Override
			public void onTrackInfo(final TrackInfo info) {
				owner.removeDialog(3);
				Audio626072.clearPendingTrackInfoItem(owner);
				owner.trackTitle = item.title;
				// A null result still opens the dialog, with artist, album and year set to empty
				// strings.
				if (info != null) {
					owner.trackArtist = info.artist;
					owner.trackAlbum = info.album;
					owner.trackYear = info.year;
				} else {
					owner.trackArtist = "";
					owner.trackAlbum = "";
					owner.trackYear = "";
				}
				owner.trackShoutcast = "";
				owner.trackDescription = item.description;
				
				Audio626072.resetTrackInfoScroll(owner);
				owner.showingTrackInfo = true;
				Audio626072.clearTrackInfoTask(owner);
				owner.showDialog(2);
			}
		}
