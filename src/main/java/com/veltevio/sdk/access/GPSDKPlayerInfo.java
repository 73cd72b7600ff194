/*
 * Plain holder of role fields passed to createPlayerInfo and uploadPlayerInfo; the base bridge
 * reads none of them.
 */
package com.veltevio.sdk.access;

/**
 * The player's role, reported to the channel on create, enter and level up.
 */
public class GPSDKPlayerInfo {
    public String mPlayerId;
    public String mPlayerNickName;
    public String mGameLevel;
    public String mServerId;
    public String mServerName;
}
