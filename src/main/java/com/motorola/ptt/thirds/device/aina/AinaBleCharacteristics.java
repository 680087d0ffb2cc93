package com.motorola.ptt.thirds.device.aina;

import java.util.UUID;

/**
 * Defines BLE characteristics for Aina devices.
 */
public interface AinaBleCharacteristics {

    UUID BLE_SERVICE_UUID = UUID.fromString("127FACE1-CB21-11E5-93D0-0002A5D5C51B");

    /**
     * Global buttons enumerator.
     */
    interface AinaBleButtons {
        /** Characteristic that notifies the button states */
        UUID BUTTONS_UUID = UUID.fromString("127FBEEF-CB21-11E5-93D0-0002A5D5C51B");
        /**
         * Index into the characteristic's descriptor list, not a UUID. It selects the descriptor
         * written to enable notifications.
         */
        int NOTIFY_DESCRIPTOR_INDEX = 1;

        /**
         * Bit flags in the first byte of the buttons characteristic; several may be set at once.
         */
        int NONE = 0x00;
        int PTT1 = 0x01;
        int ALERT = 0x02;
        int PTT2 = 0x04;
        int SOFT_LEFT = 0x08;
        int SOFT_RIGHT = 0x10;
        int CALL = 0x20;
        int RESERVED = 0x40;
        int HEARTBEAT = 0x80;
    }
}
