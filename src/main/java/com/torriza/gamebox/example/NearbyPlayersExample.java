/*
 * Runs one three-player scene through two rooms with a distance of interest of 10, one left at the
 * builder defaults and one with updateNearbyOnTick set. It then prints each player's nearby list
 * and the result of a range search.
 */
package com.torriza.gamebox.example;

import com.torriza.gamebox.entity.MMOPlayer;
import com.torriza.gamebox.entity.MMOUniformGridRoom;
import com.torriza.gamebox.math.Vec3;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an eager room and a tick room, places a few players in each and prints who is near whom.
 */
public class NearbyPlayersExample {

    public static void main(String[] args) {
        MMOUniformGridRoom eagerRoom = (MMOUniformGridRoom) MMOUniformGridRoom.builder()
            .distanceOfInterest(10)
            .build();
        MMOUniformGridRoom tickRoom = (MMOUniformGridRoom) MMOUniformGridRoom.builder()
            .distanceOfInterest(10)
            .updateNearbyOnTick(true)
            .build();
        run("eager room", eagerRoom);
        run("tick room", tickRoom);
    }

    private static void run(String title, MMOUniformGridRoom room) {
        MMOPlayer alice = new MMOPlayer("alice");
        MMOPlayer bob = new MMOPlayer("bob");
        MMOPlayer carol = new MMOPlayer("carol");
        // Measured along x, alice to bob is 6, and after carol's move to 14, bob to carol is 8,
        // both within 10; alice to carol is 14, outside it.
        room.setPlayerPosition(alice, new Vec3(0, 0, 0));
        room.setPlayerPosition(bob, new Vec3(6, 0, 0));
        room.setPlayerPosition(carol, new Vec3(30, 0, 0));
        // carol walks up to bob and out of alice's range
        room.setPlayerPosition(carol, new Vec3(14, 0, 0));
        // As the room test expects, the tick room's lists change only here, so the printing comes
        // after this call.
        room.update();

        System.out.println(title + ":");
        for (MMOPlayer player : new MMOPlayer[] {alice, bob, carol}) {
            System.out.println("  " + player.getName() + " sees "
                + names(player.getNearbyPlayers()));
        }
        // Only carol, 2 away from (12, 0, 0), is within 5; bob is 6 away.
        System.out.println("  within 5 of (12, 0, 0): "
            + names(room.searchPlayers(new Vec3(12, 0, 0), 5)));
    }

    private static List<String> names(List<MMOPlayer> players) {
        List<String> names = new ArrayList<>();
        for (MMOPlayer player : players) {
            names.add(player.getName());
        }
        return names;
    }
}
