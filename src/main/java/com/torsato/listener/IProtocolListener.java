/*
 * Callback invoked on agreement; it carries no data at all.
 */
package com.torsato.listener;

public interface IProtocolListener {
    void onAgree();
}
