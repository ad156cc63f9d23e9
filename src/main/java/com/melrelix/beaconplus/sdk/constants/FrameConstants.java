/*
 * UUIDs of the vendor frame service and its slot characteristics, all final and set when the class
 * loads.
 */
package com.melrelix.beaconplus.sdk.constants;

import java.util.UUID;

/**
 * The frame service: the slot index, the three parts and the type of the selected slot, the
 * feature and the command characteristic.
 */
public class FrameConstants {
    /**
     * All eight share one vendor base and differ only in the 0100 to 0107 part after ea35.
     */
    public static final UUID frameService = UUID.fromString("ea350100-eeba-4297-8310-525cc524c5e9");
    public static final UUID slotIndexCharacteristic = UUID.fromString("ea350101-eeba-4297-8310-525cc524c5e9");
    public static final UUID firstFrameCharacteristic = UUID.fromString("ea350102-eeba-4297-8310-525cc524c5e9");
    public static final UUID secondFrameCharacteristic = UUID.fromString("ea350103-eeba-4297-8310-525cc524c5e9");
    public static final UUID thirdFrameCharacteristic = UUID.fromString("ea350104-eeba-4297-8310-525cc524c5e9");
    public static final UUID frameTypeCharacteristic = UUID.fromString("ea350105-eeba-4297-8310-525cc524c5e9");
    public static final UUID featureCharacteristic = UUID.fromString("ea350106-eeba-4297-8310-525cc524c5e9");
    public static final UUID commandCharacteristic = UUID.fromString("ea350107-eeba-4297-8310-525cc524c5e9");
}
