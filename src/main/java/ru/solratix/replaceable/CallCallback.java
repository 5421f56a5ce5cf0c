/*
 * Listener that receives the CallResult of a finished request.
 */
package ru.solratix.replaceable;

public interface CallCallback {
    void receive(CallResult response);
}
