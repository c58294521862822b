/*
 * Maps event ids to the constructors of their event classes. resolveEvent reads the id from a
 * frame's header and builds the matching event from the same bytes.
 */
package com.jalbebex.edc.library.protocol.event;

import com.jalbebex.edc.library.protocol.Event;
import com.jalbebex.edc.library.protocol.IncomingMessage;

import java.util.function.BiFunction;

public enum EventEnum {
    BATTERY_STATUS_CHANGED(0x0C01, BatteryStatusChangedEvent::new),
    CHARGER_CONNECTED(0x0C02, ChargerConnectedEvent::new),
    CHARGER_REMOVED(0x0C03, ChargerRemovedEvent::new),
    LEGACY_CHARGER_CONNECTED(0x0C04, LegacyChargerConnectedEvent::new),
    LEGACY_CHARGER_DISCONNECTED(0x0C05, LegacyChargerDisconnectedEvent::new),
    UPGRADE_PROGRESS(0x0C10, UpgradeProgressEvent::new);

    public final int id;
    /**
     * Takes the offset and the frame; resolveEvent always passes offset 0.
     */
    private final BiFunction<Integer, byte[], Event> mFactory;

    EventEnum(int id, BiFunction<Integer, byte[], Event> factory) {
        this.id = id;
        mFactory = factory;
    }

    /** Builds the event class for the frame's id, null for an unknown id. */
    public static Event resolveEvent(byte[] frame) {
        // The header is parsed once just to get the id, then again by the chosen class; id 0x0C10,
        // for example, builds an UpgradeProgressEvent that then reads part and percent.
        int id = new IncomingMessage(0, frame).getMessageId();
        for (EventEnum event : values()) {
            if (event.id == id)
                return event.mFactory.apply(0, frame);
        }
        // An unknown id gives null, so callers must check the result.
        return null;
    }
}
