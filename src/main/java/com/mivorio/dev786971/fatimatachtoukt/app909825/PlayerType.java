package com.mivorio.dev786971.fatimatachtoukt.app909825;

/**
 * How a playlist is played. Tracks are streamed from their asset or url.
 */
public enum PlayerType {
    STREAM
}
