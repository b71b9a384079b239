// Stand-in for Google Maps' ButtCap: a flat line end, which is how the stand-in map draws every polyline.
package com.google.android.gms.maps.model;

public final class ButtCap extends Cap {
}
