package org.cocos2dx.gameloader;

/** Signals that an operation was cancelled. */
final class CancelledException extends Exception {

    /**
     * The message is always "cancelled".
     */
    CancelledException() {
        super("cancelled");
    }
}
