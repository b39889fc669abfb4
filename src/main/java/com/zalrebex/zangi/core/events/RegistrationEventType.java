package com.zalrebex.zangi.core.events;

/**
 * Registration state changes reported by the engine.
 */
public enum RegistrationEventType {
    REGISTRATION_INPROGRESS,
    REGISTRATION_OK,
    REGISTRATION_NOK,
    UNREGISTRATION_INPROGRESS,
    UNREGISTRATION_OK,
    UNREGISTRATION_NOK,
    CONNECTION_NOK
}
