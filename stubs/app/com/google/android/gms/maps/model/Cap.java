// Stand-in for Google Maps' Cap: base type of polyline end caps (only ButtCap is used).
package com.google.android.gms.maps.model;

public abstract class Cap {
}
