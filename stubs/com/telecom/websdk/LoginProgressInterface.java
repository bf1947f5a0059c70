// Stand-in for the carrier web SDK's login progress hook (outside code, not available here).
package com.telecom.websdk;

public interface LoginProgressInterface {
    void showLoginProgress();

    void hideLoginProgress();
}
