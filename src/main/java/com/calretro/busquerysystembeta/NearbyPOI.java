package com.calretro.busquerysystembeta;

// Nearby-places mode of the main screen: MainActivity keeps a field of this type, always null (the mode is off)
public class NearbyPOI {
}
