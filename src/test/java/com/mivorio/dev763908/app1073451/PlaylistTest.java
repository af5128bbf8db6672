/*
 * Checks how Playlist moves between tracks. Each test builds a playlist of placeholder file tracks
 * and drives advance and previous under each repeat mode and with shuffle. It checks both the
 * boolean each move returns and the current index it leaves; a false move leaves the index where
 * it was.
 */
package com.mivorio.dev763908.app1073451;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds n FILE tracks titled t0 to t(n-1), each with its own local URL, under a fixed
     * playlist id and name.
     */
    private static Playlist playlist(int n) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            items.add(new AudioItem("t" + i, "http://127.0.0.1/" + i, "", AudioItem.TrackType.FILE));
        }
        return new Playlist("id", "name", items);
    }

    @Test
    public void repeatModesDecideTheMovesAtTheEnds() {
        Playlist p = playlist(3);
        // The first manual advance of a new playlist lands on index 0, and previous from index 0
        // fails before any repeat mode is set.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        assertFalse(p.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK replays track 2 at its end, yet a manual advance still moves on, from 1 to 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(1);
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: end of track from 2 gives 0, and previous from 0 gives 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist p = playlist(20);
        p.setCurrentIndex(7);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        // A repeated index makes add return false and fails the test, so 20 distinct indexes means
        // each track played once.
        while (p.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(20, played.size());
        int last = p.getCurrentIndex();
        p.previous();
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, p.getCurrentIndex());
        // With ALL_TRACKS, moving past the end wraps to the first shuffled track, which is 7, the
        // index that was current before shuffle().
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(7, p.getCurrentIndex());
    }
}
