package com.torriza.gamebox.entity;

import com.torriza.gamebox.math.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Player with a position and a list of the other players near it. The list never holds the
 * player itself and holds each other player at most once.
 */
public class MMOPlayer extends Player implements PositionAware {
    @Getter
    @Setter
    private Vec3 position = new Vec3(0, 0, 0);
    @Getter
    @Setter
    private boolean interestEnabled = true;
    private final List<MMOPlayer> nearbyPlayers = new ArrayList<>();

    public MMOPlayer(String name) {
        super(name);
    }

    /**
     * Returns a copy, so the caller may link and unlink players while iterating it.
     */
    public List<MMOPlayer> getNearbyPlayers() {
        return new ArrayList<>(nearbyPlayers);
    }

    public void clearNearbyPlayers() {
        nearbyPlayers.clear();
    }

    /**
     * The list becomes exactly the given players less this one. scratch is a set the caller
     * lends for the duplicate check, and it is left empty.
     */
    public void replaceNearbyPlayers(List<MMOPlayer> players, Set<MMOPlayer> scratch) {
        nearbyPlayers.clear();
        scratch.clear();
        for (MMOPlayer player : players) {
            if (player != this && scratch.add(player)) {
                nearbyPlayers.add(player);
            }
        }
        scratch.clear();
    }

    public static void link(MMOPlayer a, MMOPlayer b) {
        if (a == b) {
            return;
        }
        if (!a.nearbyPlayers.contains(b)) {
            a.nearbyPlayers.add(b);
        }
        if (!b.nearbyPlayers.contains(a)) {
            b.nearbyPlayers.add(a);
        }
    }

    public static void unlink(MMOPlayer a, MMOPlayer b) {
        a.nearbyPlayers.remove(b);
        b.nearbyPlayers.remove(a);
    }
}
