/* Stand-in for the Wandoujia game SDK API that WdjGPApi adapts (not to be had here): how a login finished. */
package com.wandoujia.mariosdk.plugin.api.model.model;

public enum LoginFinishType {
    LOGIN
}
