package com.mivorio.dev763908.app1073451;

/**
 * Holds the callback of {@link CacheLookupTask}.
 */
final class Downloader {

    interface Callback {
        void onLoaded(StreamMetadata metadata);

        void onError(String uri, int code);
    }
}
