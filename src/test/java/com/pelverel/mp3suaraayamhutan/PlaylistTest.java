/*
 * Checks how a three-track playlist moves its current index under each shuffle and repeat mode,
 * using moves() to record the index after each manual next or previous.
 */
package com.pelverel.mp3suaraayamhutan;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;

    /** Three tracks, built as a screen builds a list that needs no expanding. */
    private Playlist playlist(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        Application app = RuntimeEnvironment.getApplication();
        // The Audio279886 arrays give three tracks, so indexes run from 0 to 2.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).fromResources(app,
                R.array.Audio279886_track_files, R.array.Audio279886_track_titles,
                R.array.Audio279886_track_descriptions, R.array.Audio279886_track_types);
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;
        return expander.build();
    }

    /** The current index after each move: "+" for next, "-" for previous. */
    private static List<Integer> moves(Playlist playlist, String moves) {
        List<Integer> indexes = new ArrayList<>();
        for (char move : moves.toCharArray()) {
            if (move == '+') {
                // MANUAL is passed as the reason, and under ONE_TRACK the expected indexes still
                // advance.
                playlist.next(MANUAL);
            } else {
                playlist.previous();
            }
            indexes.add(playlist.getCurrentIndex());
        }
        return indexes;
    }

    @Test
    public void sequentialStopsAtTheEndsUnlessRepeatingAll() {
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK}) {
            // The expected lists show that a new list sits before its first track, since the first
            // next lands on 0. A next at 2 and a previous at 0 both stay put.
            assertEquals(Arrays.asList(0, 1, 2, 2, 1, 0, 0),
                    moves(playlist(Playlist.ShuffleMode.SEQUENTIAL, mode), "++++---"));
        }
        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        assertEquals(Arrays.asList(0, 1, 2, 0, 2, 1),
                moves(playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS), "++++--"));
    }

    @Test
    public void shuffleFollowsItsOwnOrderAndSequentialComesBack() {
        Playlist playlist = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffle();
        List<Integer> order = moves(playlist, "+++");
        // Three nexts visit each index once, in the shuffled order recorded here.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));
        // With ALL_TRACKS, the next after the last shuffled track wraps to order[0], and previous
        // from there goes back to order[2].
        assertEquals(Arrays.asList(order.get(0), order.get(2)), moves(playlist, "+-"));

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Starting at order[2]: previous gives order[1], next gives order[2], and with OFF the
        // last next stays on order[2] because the shuffled order has ended.
        assertEquals(Arrays.asList(order.get(1), order.get(2), order.get(2)), moves(playlist, "-++"));

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in SEQUENTIAL, moves follow the index from 0: first 1, then 2.
        playlist.setCurrentIndex(0);
        assertEquals(Arrays.asList(1, 2), moves(playlist, "++"));
    }
}
