/* Stand-in for the Wandoujia game SDK API that WdjGPApi adapts (not to be had here): the game's login listener. */
package com.wandoujia.mariosdk.plugin.api.model.callback;

import com.wandoujia.mariosdk.plugin.api.model.model.LoginFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.UnverifiedPlayerImp;

public interface OnLoginFinishedListener {
    void onLoginFinished(LoginFinishType type, UnverifiedPlayerImp player);
}
