/*
 * Holds one contact email and its label; both are mutable and optional, defaulting to null.
 */
package com.zalrebex.zangi.core.model.contact

data class ContactEmail(var email: String? = null,
                        var label: String? = null)
