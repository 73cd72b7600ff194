/* Stand-in for the Wandoujia game SDK API that WdjGPApi adapts (not to be had here): a logged-in player whose token the game server still verifies. */
package com.wandoujia.mariosdk.plugin.api.model.model;

public class UnverifiedPlayerImp {
    private final String mId;
    private final String mToken;

    public UnverifiedPlayerImp(String id, String token) {
        mId = id;
        mToken = token;
    }

    public String getId() {
        return mId;
    }

    public String getToken() {
        return mToken;
    }
}
