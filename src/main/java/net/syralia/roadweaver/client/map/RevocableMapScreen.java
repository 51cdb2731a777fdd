package net.syralia.roadweaver.client.map;

/**
 * A map screen that the access guard tells when the server takes map access away. The screen
 * closes itself on its next tick.
 */
public interface RevocableMapScreen {
    void onMapAccessRevoked();
}
