package com.torriza.gamebox.entity;

import com.torriza.gamebox.math.Vec3;

/**
 * Anything a grid can hold: it reports its current position.
 */
public interface PositionAware {
    Vec3 getPosition();
}
