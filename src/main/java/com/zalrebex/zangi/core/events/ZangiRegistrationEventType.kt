package com.zalrebex.zangi.core.events

/** ContactInfoScreen names the registration event type this way: it is RegistrationEventType. */
typealias ZangiRegistrationEventType = RegistrationEventType
