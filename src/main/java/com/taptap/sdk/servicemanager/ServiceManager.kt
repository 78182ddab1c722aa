package com.taptap.sdk.servicemanager

import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's service registry: a module registers its implementation of a service interface, and
 * other modules look it up without depending on the module.
 */
object ServiceManager {

    private val services = ConcurrentHashMap<Class<*>, Any>()

    @JvmStatic
    fun <T : Any> registerService(service: Class<T>, implementation: T) {
        services[service] = implementation
    }

    /** The registered implementation of [service], or null when no module registered one. */
    @JvmStatic
    fun <T : Any> getService(service: Class<T>): T? = service.cast(services[service])
}
