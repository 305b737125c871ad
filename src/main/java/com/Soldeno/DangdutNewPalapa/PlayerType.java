package com.Soldeno.DangdutNewPalapa;

/**
 * How remote tracks are played.
 */
public enum PlayerType
{
    STREAM
}
