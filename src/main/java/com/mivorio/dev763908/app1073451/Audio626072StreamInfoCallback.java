/*
 * Downloader callback for one AudioItem: a successful load goes, with the item, to
 * Audio626072.showStreamTrackInfo.
 */
package com.mivorio.dev763908.app1073451;

		final class Audio626072StreamInfoCallback implements Downloader.Callback {
			final Audio626072 owner;
			final AudioItem item;
			Audio626072StreamInfoCallback(Audio626072 obj, AudioItem item) {
				owner = obj;
				this.item = item;
			}

            @Override
            public void onLoaded(StreamMetadata result) {
                Audio626072.showStreamTrackInfo(owner, item, result);
            }

			@Override
			public void onError(String html, int type) {
				// Only error types -3 and -1 record the returned text in lastBadHtml; others are
				// ignored.
				if (type == -3 || type == -1) {
					owner.lastBadHtml = html;
				}
			}
        }
