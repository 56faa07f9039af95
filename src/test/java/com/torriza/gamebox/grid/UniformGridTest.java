/*
 * Tests UniformGrid with players as items: insert, move, remove and range search. It covers the
 * inclusive edge of a range, cells for negative coordinates, both search strategies and a range
 * too large to count cells for.
 */
package com.torriza.gamebox.grid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torriza.gamebox.entity.MMOPlayer;
import com.torriza.gamebox.math.Vec3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class UniformGridTest {
    private static final Vec3 ORIGIN = new Vec3(0, 0, 0);

    /**
     * Package-private so the synchronized grid's test can reuse it.
     */
    static MMOPlayer at(float x, float y, float z) {
        MMOPlayer player = new MMOPlayer("p");
        player.setPosition(new Vec3(x, y, z));
        return player;
    }

    private static Set<MMOPlayer> setOf(List<MMOPlayer> players) {
        return new HashSet<>(players);
    }

    @Test
    void insertsAndFindsItemsByRange() {
        UniformGrid<MMOPlayer> grid = new UniformGrid<>(10);
        MMOPlayer a = at(0, 0, 0);
        // b is at distance 7 from the origin (36 + 9 + 4 = 49), so a range of 10 finds it; far, at
        // 50, is not found.
        MMOPlayer b = at(-6, 3, 2);
        MMOPlayer far = at(50, 0, 0);
        assertTrue(grid.insert(a));
        assertTrue(grid.insert(b));
        assertTrue(grid.insert(far));
        assertFalse(grid.insert(a));

        assertEquals(setOf(Arrays.asList(a, b)), setOf(grid.search(ORIGIN, 10)));
        assertEquals(setOf(Arrays.asList(a, b)), setOf(grid.search(a, 10)));
        // A search with a buffer appends, so b, already in the buffer, stays first, and far, 2
        // away from 48, is added after it.
        List<MMOPlayer> buffer = new ArrayList<>(Collections.singletonList(b));
        grid.search(new Vec3(48, 0, 0), 3, buffer);
        assertEquals(Arrays.asList(b, far), buffer);

        assertThrows(IllegalArgumentException.class, () -> new UniformGrid<MMOPlayer>(0));
    }

    @Test
    void rangeIsInclusiveAndNegativeOrZeroRangeIsNarrow() {
        UniformGrid<MMOPlayer> grid = new UniformGrid<>(10);
        MMOPlayer a = at(0, 0, 0);
        MMOPlayer b = at(3, 4, 0);
        grid.insert(a);
        grid.insert(b);

        // b at (3, 4, 0) is exactly 5 away, so 5 includes it and 4.99 does not; a range of 0 still
        // finds a at the point itself.
        assertEquals(setOf(Arrays.asList(a, b)), setOf(grid.search(ORIGIN, 5)));
        assertEquals(Collections.singletonList(a), grid.search(ORIGIN, 4.99f));
        assertEquals(Collections.singletonList(a), grid.search(ORIGIN, 0));
        assertTrue(grid.search(ORIGIN, -1).isEmpty());
    }

    @Test
    @Timeout(10)
    void scanPathFindsTheSameItemsAsTheCellWalk() {
        // The timeout bounds the run, so a search that visited each cell of the huge final box
        // would fail.
        UniformGrid<MMOPlayer> grid = new UniformGrid<>(1);
        MMOPlayer a = at(0, 0, 0);
        MMOPlayer b = at(2, -2, 1);
        // outside is 4 away, one past the range, so both strategies must leave it out.
        MMOPlayer outside = at(4, 0, 0);
        grid.insert(a);
        grid.insert(b);
        grid.insert(outside);
        Set<MMOPlayer> expected = setOf(Arrays.asList(a, b));
        // 7 cells per axis, 343 in all: more than the 3 occupied, so this takes the scan path.
        assertEquals(expected, setOf(grid.search(ORIGIN, 3)));

        // More occupied cells than the box holds: the same search walks the box instead.
        for (int i = 0; i < 400; ++i) {
            // Each of these lands in its own cell, making 403 occupied cells against the box's
            // 343.
            grid.insert(at(1000 + i, 0, 0));
        }
        assertEquals(expected, setOf(grid.search(ORIGIN, 3)));
        // A range this large spans more cells than an int or a long can count.
        assertEquals(grid.size(), grid.search(ORIGIN, Float.MAX_VALUE).size());
    }

    @Test
    void negativeCoordinatesFloorIntoTheirOwnCell() {
        UniformGrid<MMOPlayer> grid = new UniformGrid<>(10);
        MMOPlayer negative = at(-0.1f, 0, 0);
        grid.insert(negative);
        // -0.1 floors to cell -1, which covers [-10, 0), and 0.1 floors to cell 0.
        grid.insert(at(0.1f, 0, 0));

        assertEquals(2, grid.getCellCount());
        // The new position's cell is compared with the item's current cell: -9.9 stays in cell -1,
        // 0 falls in cell 0, and -10.1 falls in cell -2.
        assertTrue(grid.isItemRemainingAtSameCell(negative, new Vec3(-9.9f, 0, 0)));
        assertFalse(grid.isItemRemainingAtSameCell(negative, new Vec3(0, 0, 0)));
        assertFalse(grid.isItemRemainingAtSameCell(negative, new Vec3(-10.1f, 0, 0)));
    }

    @Test
    void keepsTheGridCurrentOnMoveAndRemove() {
        UniformGrid<MMOPlayer> grid = new UniformGrid<>(10);
        MMOPlayer a = at(0, 0, 0);
        MMOPlayer b = at(1, 0, 0);
        grid.insert(a);
        grid.insert(b);
        assertEquals(1, grid.getCellCount());
        // A cell holds its lower edge only: 9 is still cell 0, while 10 is cell 1.
        assertTrue(grid.isItemRemainingAtSameCell(a, new Vec3(9, 0, 0)));
        assertFalse(grid.isItemRemainingAtSameCell(a, new Vec3(10, 0, 0)));

        a.setPosition(new Vec3(25, 0, 0));
        // a at 25 lands in cell 2, so update returns true and a second cell appears; updating an
        // item that was never inserted returns false.
        assertTrue(grid.update(a));
        assertEquals(2, grid.getCellCount());
        assertEquals(Collections.singletonList(a), grid.search(new Vec3(25, 0, 0), 0));
        assertEquals(Collections.singletonList(b), grid.search(ORIGIN, 5));
        assertFalse(grid.update(at(0, 0, 0)));

        // b's cell empties on the move, a's on the remove.
        b.setPosition(new Vec3(26, 0, 0));
        grid.update(b);
        // b at 26 joins a in cell 2, so the count falls to 1.
        assertEquals(1, grid.getCellCount());
        assertTrue(grid.remove(a));
        assertFalse(grid.remove(a));
        assertFalse(grid.contains(a));
        assertTrue(grid.contains(b));
        assertEquals(1, grid.size());
        assertEquals("{cellSize=10.0, cellCount=1, itemCount=1}", grid.toString());
        grid.remove(b);
        assertEquals(0, grid.getCellCount());
    }
}
