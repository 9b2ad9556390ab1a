package com.elreto.klduanju.bus;

/**
 * Base type of every event sent through {@link Bus}; listeners check the concrete subclass.
 */
public class BusEvent {
}
