// Stand-in for Google Maps' Polyline: a handle to a line on the stand-in GoogleMap, which only supports remove().
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Polyline {
    private final Consumer<Polyline> onRemove;

    /** Made by GoogleMap.addPolyline; onRemove takes it off that map. */
    public Polyline(Consumer<Polyline> onRemove) {
        this.onRemove = onRemove;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
