/*
 * Receives map events. The load, update, error and close methods are required; the goto and zone
 * hooks do nothing unless overridden.
 */
package unnamed;

public abstract class MapCallback {
    public abstract void onMapLoaded();

    public abstract void onMapUpdated();

    public abstract void onMapError();

    public abstract void onMapClosed();

    public void onGotoTargetSet() {
    }

    public void onZonesCleared() {
    }

    public void onGotoModeEntered() {
    }
}
