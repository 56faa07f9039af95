package com.torriza.gamebox.entity;

import lombok.Getter;

/**
 * What a room holds. Equality is identity, so a player can serve as a HashMap key.
 */
public class Player {
    @Getter
    private final String name;

    public Player(String name) {
        this.name = name;
    }
}
