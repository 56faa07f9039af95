package com.torriza.gamebox.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A room of players, driven by the game loop through update, one call a tick. Subclasses keep
 * the players' nearby lists in updatePlayers.
 */
public abstract class MMORoom {
    protected final double distanceOfInterest;
    private final Set<Player> players = new LinkedHashSet<>();
    // The tick's snapshot of the room's MMO players, refilled by update.
    protected final List<MMOPlayer> playerBuffer = new ArrayList<>();

    protected MMORoom(Builder builder) {
        this.distanceOfInterest = builder.distanceOfInterest;
    }

    public void addPlayer(Player player) {
        synchronized (this) {
            players.add(player);
        }
    }

    public void removePlayer(Player player) {
        synchronized (this) {
            players.remove(player);
        }
    }

    /**
     * One room tick. updatePlayers runs outside this lock and takes it itself when it needs it.
     */
    public void update() {
        synchronized (this) {
            playerBuffer.clear();
            for (Player player : players) {
                if (player instanceof MMOPlayer) {
                    playerBuffer.add((MMOPlayer) player);
                }
            }
        }
        updatePlayers();
    }

    protected abstract void updatePlayers();

    /**
     * A player's turn comes once in every intervalTicks ticks. The hash code spreads the players
     * over those ticks.
     */
    protected boolean isNearbyUpdateTurn(MMOPlayer player, long tickCount, int intervalTicks) {
        return Math.floorMod(tickCount + player.hashCode(), (long) intervalTicks) == 0;
    }

    public abstract static class Builder {
        protected double distanceOfInterest;

        public Builder distanceOfInterest(double distance) {
            this.distanceOfInterest = distance;
            return this;
        }

        protected void preBuild() {
        }

        protected abstract MMORoom newProduct();

        public MMORoom build() {
            preBuild();
            return newProduct();
        }
    }
}
