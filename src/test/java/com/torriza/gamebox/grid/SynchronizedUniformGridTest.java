/*
 * Drives one SynchronizedUniformGrid from four threads. Each thread inserts 500 players of its
 * own, then moves them 20 times and searches around one of them. The test checks that the grid
 * ends with every player counted once and filed under its final position.
 */
package com.torriza.gamebox.grid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torriza.gamebox.entity.MMOPlayer;
import com.torriza.gamebox.math.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class SynchronizedUniformGridTest {

    @Test
    void concurrentInsertsUpdatesAndSearchesLeaveAConsistentGrid() throws Exception {
        SynchronizedUniformGrid<MMOPlayer> grid = new SynchronizedUniformGrid<>(5);
        int threads = 4;
        int perThread = 500;
        List<MMOPlayer> all = new ArrayList<>();
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        List<Future<?>> futures = new ArrayList<>();
        for (int t = 0; t < threads; ++t) {
            List<MMOPlayer> own = new ArrayList<>();
            for (int i = 0; i < perThread; ++i) {
                own.add(UniformGridTest.at(t * 7, i, 0));
            }
            all.addAll(own);
            // Each task touches only its own players, so the grid is the only state the threads
            // share.
            futures.add(pool.submit(() -> {
                for (MMOPlayer player : own) {
                    grid.insert(player);
                }
                for (int step = 1; step <= 20; ++step) {
                    for (MMOPlayer player : own) {
                        Vec3 p = player.getPosition();
                        // The position is set before update because update takes only the item and
                        // reads the new position from it.
                        player.setPosition(new Vec3(p.x + 3, p.y, p.z - 2));
                        grid.update(player);
                    }
                    grid.search(own.get(step), 10);
                }
            }));
        }
        for (Future<?> future : futures) {
            // get rethrows any exception from a task, so an error inside the grid fails the test.
            future.get();
        }
        pool.shutdown();

        assertEquals(threads * perThread, grid.size());
        for (MMOPlayer player : all) {
            // A zero-range search at the exact position finds a player only if its last update put
            // it in the right cell.
            assertTrue(grid.search(player.getPosition(), 0).contains(player));
        }
    }
}
