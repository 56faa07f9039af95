/*
 * Exercises the grid room in two modes: an eager room whose nearby lists follow each add, move and
 * remove, and a tick room whose lists change only on update, and only on a player's own turn when
 * the interval is above one. It also checks the builder's defaults and the range search. Every
 * player sits on the x axis, so each distance is just a difference in x.
 */
package com.torriza.gamebox.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torriza.gamebox.math.Vec3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class MMOUniformGridRoomTest {

    private static MMOUniformGridRoom eagerRoom() {
        return (MMOUniformGridRoom) MMOUniformGridRoom.builder().distanceOfInterest(10).build();
    }

    private static MMOUniformGridRoom tickRoom(int intervalTicks) {
        return (MMOUniformGridRoom) MMOUniformGridRoom.builder()
            .updateNearbyOnTick(true)
            .nearbyUpdateIntervalTicks(intervalTicks)
            .distanceOfInterest(10)
            .build();
    }

    /**
     * No test calls addPlayer before this, so setPlayerPosition alone is expected to put a new
     * player into the room.
     */
    private static MMOPlayer place(MMOUniformGridRoom room, String name, float x) {
        MMOPlayer player = new MMOPlayer(name);
        room.setPlayerPosition(player, new Vec3(x, 0, 0));
        return player;
    }

    /**
     * The count is checked as well as the set, so a duplicate in the list fails even when the sets
     * match.
     */
    private static void assertNearby(MMOPlayer player, MMOPlayer... expected) {
        List<MMOPlayer> nearby = player.getNearbyPlayers();
        assertEquals(expected.length, nearby.size(), player.getName());
        assertEquals(new HashSet<>(Arrays.asList(expected)), new HashSet<>(nearby));
    }

    @Test
    void buildsWithDefaultsAndRejectsNoSize() {
        // An interval of 0 is expected to come back as 1, and with no cell size given, the cell
        // size falls back to the distance of interest, 12.
        MMOUniformGridRoom room = (MMOUniformGridRoom) MMOUniformGridRoom.builder()
            .nearbyUpdateIntervalTicks(0)
            .updateNearbyOnTick(true)
            .distanceOfInterest(12)
            .build();
        assertEquals(12f, room.getCellSize());
        assertEquals(1, room.getNearbyUpdateIntervalTicks());
        assertTrue(room.isUpdateNearbyOnTick());
        assertEquals(4f, ((MMOUniformGridRoom) MMOUniformGridRoom.builder()
            .cellSize(4).distanceOfInterest(12).build()).getCellSize());

        // With neither a cell size nor a distance set, the build must fail.
        assertThrows(IllegalArgumentException.class, () -> MMOUniformGridRoom.builder().build());
    }

    @Test
    void eagerRoomLinksOnAddMoveAndRemove() {
        MMOUniformGridRoom room = eagerRoom();
        MMOPlayer a = place(room, "a", 0);
        // b is exactly 10 from a, so the distance is inclusive; c at 30 sees nobody.
        MMOPlayer b = place(room, "b", 10);
        MMOPlayer c = place(room, "c", 30);
        assertNearby(a, b);
        assertNearby(b, a);
        assertNearby(c);

        // At 5, c is 5 from both a and b, so all three link; then b at 100 drops out of both
        // lists.
        room.setPlayerPosition(c, new Vec3(5, 0, 0));
        assertNearby(a, b, c);
        assertNearby(c, a, b);
        room.setPlayerPosition(b, new Vec3(100, 0, 0));
        assertNearby(a, c);
        assertNearby(b);
        assertNearby(c, a);

        // Adding c again must not duplicate its links, and removing a clears a's own list, takes a
        // out of c's list and out of the search.
        room.addPlayer(c);
        assertNearby(c, a);
        room.removePlayer(a);
        assertNearby(a);
        assertNearby(c);
        assertTrue(room.searchPlayers(new Vec3(0, 0, 0), 1).isEmpty());
    }

    @Test
    void tickRoomRebuildsListsOnUpdate() {
        MMOUniformGridRoom room = tickRoom(1);
        MMOPlayer a = place(room, "a", 0);
        MMOPlayer b = place(room, "b", 5);
        // idle has interest disabled: the others list it, but its own list stays empty; before the
        // first update even a sees nobody.
        MMOPlayer idle = new MMOPlayer("idle");
        idle.setInterestEnabled(false);
        room.setPlayerPosition(idle, new Vec3(3, 0, 0));
        assertNearby(a);

        room.update();
        assertNearby(a, b, idle);
        assertNearby(b, a, idle);
        assertNearby(idle);

        room.setPlayerPosition(b, new Vec3(50, 0, 0));
        assertNearby(a, b, idle);
        room.update();
        assertNearby(a, idle);
        assertNearby(b);

        room.removePlayer(idle);
        assertNearby(a);
    }

    @Test
    void eachPlayersTurnComesOnceInEveryInterval() {
        MMOUniformGridRoom room = tickRoom(3);
        List<MMOPlayer> players = new ArrayList<>();
        for (int i = 0; i < 30; ++i) {
            players.add(new MMOPlayer("p" + i));
        }
        HashSet<Long> turnTicks = new HashSet<>();
        for (MMOPlayer player : players) {
            // Any value floorMod 1 is 0, so with an interval of 1 every tick is a turn.
            assertTrue(room.isNearbyUpdateTurn(player, 7, 1));
            for (long first = 1; first <= 4; ++first) {
                int turns = 0;
                // Three consecutive ticks cover each residue of tick plus hash code mod 3, so
                // exactly one of them is a turn; for example, hash 4 gives turns at ticks 2, 5 and
                // 8.
                for (long tick = first; tick < first + 3; ++tick) {
                    if (room.isNearbyUpdateTurn(player, tick, 3)) {
                        ++turns;
                        turnTicks.add(tick % 3);
                    }
                }
                assertEquals(1, turns);
            }
        }
        // More than one residue shows that the hash codes spread the 30 players over different
        // ticks.
        assertTrue(turnTicks.size() > 1);
    }

    @Test
    void tickRoomRebuildsAListOnlyOnItsPlayersTurn() {
        MMOUniformGridRoom room = tickRoom(2);
        List<MMOPlayer> players = new ArrayList<>();
        for (int i = 0; i < 8; ++i) {
            players.add(place(room, "p" + i, i));
        }
        // The first update is expected to count as tick 1, so only players whose turn falls on it
        // get a list.
        room.update();
        for (MMOPlayer player : players) {
            assertEquals(
                room.isNearbyUpdateTurn(player, 1, 2),
                !player.getNearbyPlayers().isEmpty()
            );
        }
        // By the second update each player has had its turn, and all eight lie within 7 of one
        // another, under the distance of 10.
        room.update();
        for (MMOPlayer player : players) {
            assertEquals(7, player.getNearbyPlayers().size());
            assertFalse(player.getNearbyPlayers().contains(player));
        }
    }

    @Test
    void searchesPlayers() {
        MMOUniformGridRoom room = eagerRoom();
        MMOPlayer a = place(room, "a", 0);
        MMOPlayer b = place(room, "b", 20);
        assertEquals(Collections.singletonList(b), room.searchPlayers(new Vec3(18, 0, 0), 3));
        List<MMOPlayer> buffer = new ArrayList<>();
        room.searchPlayers(new Vec3(1, 0, 0), 1, buffer);
        assertEquals(Collections.singletonList(a), buffer);
    }
}
