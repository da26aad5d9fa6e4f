package com.daldavel.module.hiveiap;

/**
 * One piece of shop information handed to the game.
 */
public abstract class HiveIAPInfo {
}
