// Stand-in for com.TryRoom, the hook the app calls where an ad would be shown (DianePie after returning
// from the call screen and on the settings screen, DianePieNull where an interstitial, banner or rewarded
// video would be shown). With no ad service it shows nothing.
package com;

public final class TryRoom {
    private TryRoom() {
    }

    public static void DianePie() {
    }

    public static void DianePieNull() {
    }
}
