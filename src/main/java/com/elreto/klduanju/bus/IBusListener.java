/*
 * Implementers receive each BusEvent that is passed to onBusEvent.
 */
package com.elreto.klduanju.bus;

public interface IBusListener {
    void onBusEvent(BusEvent busEvent);
}
