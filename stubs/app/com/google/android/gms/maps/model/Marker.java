// Stand-in for Google Maps' Marker: a handle to a marker on the stand-in GoogleMap, which only supports remove().
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final Consumer<Marker> onRemove;

    /** Made by GoogleMap.addMarker; onRemove takes it off that map. */
    public Marker(Consumer<Marker> onRemove) {
        this.onRemove = onRemove;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
