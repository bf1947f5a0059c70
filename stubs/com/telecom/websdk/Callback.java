// Stand-in for the carrier web SDK's page callbacks (outside code, not available here).
package com.telecom.websdk;

/** What the hosted page asks of its screen through the SDK's script bridge. */
public interface Callback {
    void backClose();

    void closeWindow();
}
