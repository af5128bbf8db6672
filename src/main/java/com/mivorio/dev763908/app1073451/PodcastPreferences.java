/*
 * Player choice: getPlayerType ignores its context and answers PlayerType.STREAM.
 */
package com.mivorio.dev763908.app1073451;

import android.content.Context;

public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
