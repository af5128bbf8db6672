package com.mivorio.dev763908.app1073451;

/** The player a page asks for; sent as its ordinal (extra.PLAYER_TYPE = 0). */
public enum PlayerType {
    STREAM
}
