/*
 * Declares no methods; IIdentifyPayListener passes it along as an opaque payment callback.
 */
package com.torsato.listener;

public interface IPayListener {
}
