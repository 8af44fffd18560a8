/*
 * Checks how Playlist steps through its tracks: advance under each repeat mode, from a completion
 * or a manual step, previous, and shuffle order. The playlist helper builds count asset tracks
 * named t0.wav, t1.wav and so on, with the given repeat mode, starting at index 0.
 */
package fr.allarel.prophetes1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int count, Playlist.RepeatMode repeat) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.key = "key";
        expander.repeatMode = repeat;
        return expander.addTracks(files, files, files, types).build();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist off = playlist(2, Playlist.RepeatMode.OFF);
        // With OFF, a completion on track 0 moves to 1 and returns true. On the last track it
        // returns false and the index stays put.
        assertTrue(off.advance(Playlist.AdvanceSource.COMPLETION));
        assertEquals(1, off.currentIndex());
        assertFalse(off.advance(Playlist.AdvanceSource.COMPLETION));
        assertEquals(1, off.currentIndex());

        Playlist one = playlist(2, Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps the index on completion, but a manual advance still moves on.
        assertTrue(one.advance(Playlist.AdvanceSource.COMPLETION));
        assertEquals(0, one.currentIndex());
        one.advance(Playlist.AdvanceSource.MANUAL);
        assertEquals(1, one.currentIndex());

        Playlist all = playlist(2, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(1);
        // ALL_TRACKS wraps from 1 to 0 on completion, and previous wraps from 0 back to 1. Under
        // OFF, previous at 0 stays at 0.
        assertTrue(all.advance(Playlist.AdvanceSource.COMPLETION));
        assertEquals(0, all.currentIndex());
        all.previous();
        assertEquals(1, all.currentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.currentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInANewOrderAndLeavesTheListsOrder() {
        Playlist list = playlist(20, Playlist.RepeatMode.ALL_TRACKS);
        Playlist same = playlist(20, Playlist.RepeatMode.OFF);
        list.setCurrentIndex(7);
        // A list in SHUFFLE with no order drawn yet, as one loaded from its file, draws one.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<Integer>();
        for (int i = 0; i < 20; i++) {
            assertTrue(list.advance(Playlist.AdvanceSource.COMPLETION));
            played.add(list.currentIndex());
        }
        // Twenty completions visit all 20 indices once and end on 7, the starting track.
        assertEquals(20, new HashSet<Integer>(played).size());
        assertEquals(7, (int) played.get(19));
        List<Integer> inListOrder = new ArrayList<Integer>();
        // List order from 8 would be 8 to 19 and then 0 to 7; the shuffled order must differ from
        // it.
        for (int i = 8; i < 28; i++) {
            inListOrder.add(i % 20);
        }
        assertNotEquals(inListOrder, played);
        // previous steps back through the shuffled order, to the 19th track played.
        list.previous();
        assertEquals(played.get(18), (Integer) list.currentIndex());
        // Shuffling leaves the tracks of the list itself unchanged.
        assertTrue(list.hasSameTracks(same));
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.advance(Playlist.AdvanceSource.MANUAL);
        // Back in SEQUENTIAL, a manual advance moves to the next track in list order after the
        // current one.
        assertEquals((played.get(18) + 1) % 20, list.currentIndex());
        // matches with a Playlist argument holds for the same tracks despite a different repeat
        // mode. The Object overload is true only for the same instance.
        assertTrue(list.matches(same));
        assertFalse(list.matches((Object) same));
        assertTrue(list.matches((Object) list));
    }
}
