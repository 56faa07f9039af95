/*
 * Keeps an MMO room's players in a uniform grid and maintains each player's nearby list from grid
 * searches of radius distanceOfInterest. When updateNearbyOnTick is false, adding, moving and
 * removing a player links and unlinks neighbours at once. When it is true, those calls only move
 * the player in the grid, and updatePlayers rebuilds nearby lists on the ticks isNearbyUpdateTurn
 * selects. Grid access and the shared scratch buffers are guarded by the room's own monitor, so
 * the private helpers are only called from inside synchronized(this) blocks.
 */
package com.torriza.gamebox.entity;

import com.torriza.gamebox.grid.UniformGrid;
import com.torriza.gamebox.math.Vec3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;

public class MMOUniformGridRoom extends MMORoom {
    @Getter
    private final float cellSize;
    @Getter
    private final boolean updateNearbyOnTick;
    @Getter
    private final int nearbyUpdateIntervalTicks;
    /**
     * Tick counter, incremented once per tick in tick mode and handed to isNearbyUpdateTurn.
     */
    private long nearbyUpdateCount;
    /**
     * A plain UniformGrid with no locking of its own; the room's lock is what serializes access to
     * it.
     */
    private final UniformGrid<MMOPlayer> grid;
    /**
     * Scratch collections reused across calls instead of allocating per search; their contents
     * only mean something within one locked call.
     */
    private final Set<MMOPlayer> nearbyPlayerSet = new HashSet<>();
    private final List<MMOPlayer> nearbyPlayerBuffer = new ArrayList<>();
    private final List<MMOPlayer> oldNearbyPlayerBuffer = new ArrayList<>();

    public MMOUniformGridRoom(Builder builder) {
        super(builder);
        this.cellSize = builder.cellSize;
        this.updateNearbyOnTick = builder.updateNearbyOnTick;
        // Values below 1 are raised to 1, so isNearbyUpdateTurn never receives a zero or negative
        // interval.
        this.nearbyUpdateIntervalTicks = Math.max(1, builder.nearbyUpdateIntervalTicks);
        this.grid = new UniformGrid<>(builder.cellSize);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void addPlayer(Player player) {
        synchronized (this) {
            super.addPlayer(player);
            MMOPlayer mmoPlayer = (MMOPlayer) player;
            // insert returns false for a player already in the grid, so re-adding does not link
            // again; in tick mode linking is left to updatePlayers.
            if (grid.insert(mmoPlayer) && !updateNearbyOnTick) {
                linkNearbyPlayers(mmoPlayer);
            }
        }
    }

    @Override
    public void removePlayer(Player player) {
        synchronized (this) {
            if (player instanceof MMOPlayer) {
                MMOPlayer mmoPlayer = (MMOPlayer) player;
                // Only a player still in the grid is unlinked and removed, but clearNearbyPlayers
                // runs either way so the player leaves with an empty list.
                if (grid.contains(mmoPlayer)) {
                    unlinkNearbyPlayers(mmoPlayer);
                    grid.remove(mmoPlayer);
                }
                mmoPlayer.clearNearbyPlayers();
            }
            super.removePlayer(player);
        }
    }

    public void setPlayerPosition(MMOPlayer player, Vec3 position) {
        synchronized (this) {
            // A player not yet in the grid is placed at the new position and added, which links
            // its neighbours in immediate mode.
            if (!grid.contains(player)) {
                player.setPosition(position);
                addPlayer(player);
                return;
            }
            // In tick mode only the grid cell is updated; nearby lists catch up on a later
            // updatePlayers.
            if (updateNearbyOnTick) {
                player.setPosition(position);
                grid.update(player);
                return;
            }
            // remember who was in range before the move so they can be unlinked if now too far
            oldNearbyPlayerBuffer.clear();
            grid.search(
                player.getPosition(),
                (float) distanceOfInterest,
                oldNearbyPlayerBuffer
            );
            // The old-range search above must run before this line, because getPosition returns
            // the old position only until it is replaced here.
            player.setPosition(position);
            grid.update(player);
            for (MMOPlayer oldNearbyPlayer : oldNearbyPlayerBuffer) {
                unlinkIfOutOfRange(player, oldNearbyPlayer);
            }
            // The player's own nearby list is checked too, so any linked player now beyond range
            // is unlinked even if the old-position search did not return it.
            for (MMOPlayer currentNearbyPlayer : player.getNearbyPlayers()) {
                unlinkIfOutOfRange(player, currentNearbyPlayer);
            }
            // Links everyone within range of the new position, including players that were already
            // linked and stayed in range.
            linkNearbyPlayers(player);
        }
    }

    /**
     * Returns a new list of players whose distance from center is at most range, boundary
     * included.
     */
    public List<MMOPlayer> searchPlayers(Vec3 center, float range) {
        synchronized (this) {
            return grid.search(center, range);
        }
    }

    /**
     * Appends to the caller's buffer without clearing it first.
     */
    public void searchPlayers(Vec3 center, float range, List<MMOPlayer> buffer) {
        synchronized (this) {
            grid.search(center, range, buffer);
        }
    }

    private void linkNearbyPlayers(MMOPlayer player) {
        nearbyPlayerBuffer.clear();
        grid.search(player.getPosition(), (float) distanceOfInterest, nearbyPlayerBuffer);
        for (MMOPlayer nearbyPlayer : nearbyPlayerBuffer) {
            MMOPlayer.link(player, nearbyPlayer);
        }
    }

    /**
     * Unlinks both the players in range now and everything on the player's own list, which can
     * include linked players who have since moved away.
     */
    private void unlinkNearbyPlayers(MMOPlayer player) {
        nearbyPlayerBuffer.clear();
        grid.search(player.getPosition(), (float) distanceOfInterest, nearbyPlayerBuffer);
        for (MMOPlayer nearbyPlayer : nearbyPlayerBuffer) {
            MMOPlayer.unlink(player, nearbyPlayer);
        }
        for (MMOPlayer nearbyPlayer : player.getNearbyPlayers()) {
            MMOPlayer.unlink(player, nearbyPlayer);
        }
    }

    private void unlinkIfOutOfRange(MMOPlayer player, MMOPlayer otherPlayer) {
        // Example: distanceOfInterest 10 gives 100; a player 11 away (121) is unlinked, one
        // exactly 10 away stays, matching the inclusive test in grid.search.
        float range = (float) distanceOfInterest;
        if (player.getPosition().distanceSquare(otherPlayer.getPosition()) > range * range) {
            MMOPlayer.unlink(player, otherPlayer);
        }
    }

    @Override
    protected void updatePlayers() {
        // Immediate mode keeps links current on every call, so the tick does nothing and takes no
        // lock.
        if (!updateNearbyOnTick) {
            return;
        }
        synchronized (this) {
            ++nearbyUpdateCount;
            for (MMOPlayer player : playerBuffer) {
                if (player.isInterestEnabled() && isNearbyUpdateTurn(
                    player,
                    nearbyUpdateCount,
                    nearbyUpdateIntervalTicks
                )) {
                    // Players in playerBuffer that are not in the grid are skipped.
                    if (grid.contains(player)) {
                        nearbyPlayerBuffer.clear();
                        grid.search(
                            player.getPosition(),
                            (float) distanceOfInterest,
                            nearbyPlayerBuffer
                        );
                        // Hands over the fresh search results together with the room's
                        // nearbyPlayerSet, which is used only by this call.
                        player.replaceNearbyPlayers(nearbyPlayerBuffer, nearbyPlayerSet);
                    }
                }
            }
            // Clearing after the loop stops the buffer from holding player references between
            // ticks.
            nearbyPlayerBuffer.clear();
        }
    }

    public static class Builder extends MMORoom.Builder {
        private float cellSize;
        private boolean updateNearbyOnTick;
        private int nearbyUpdateIntervalTicks = 1;

        public Builder updateNearbyOnTick(boolean updateNearbyOnTick) {
            this.updateNearbyOnTick = updateNearbyOnTick;
            return this;
        }

        public Builder nearbyUpdateIntervalTicks(int nearbyUpdateIntervalTicks) {
            this.nearbyUpdateIntervalTicks = nearbyUpdateIntervalTicks;
            return this;
        }

        public Builder cellSize(float cellSize) {
            this.cellSize = cellSize;
            return this;
        }

        @Override
        public Builder distanceOfInterest(double distance) {
            this.distanceOfInterest = distance;
            return this;
        }

        @Override
        protected void preBuild() {
            super.preBuild();
            if (cellSize <= 0) {
                cellSize = (float) distanceOfInterest;
            }
        }

        @Override
        protected MMORoom newProduct() {
            return new MMOUniformGridRoom(this);
        }
    }
}
