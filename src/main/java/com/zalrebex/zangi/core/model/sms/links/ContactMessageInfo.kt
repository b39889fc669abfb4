/*
 * Holds the contact details carried by a contact message; every field is nullable and mutable, so
 * the no-argument constructor leaves all of them null for later assignment.
 */
package com.zalrebex.zangi.core.model.sms.links

import java.io.Serializable

class ContactMessageInfo : Serializable {

    var fullNumber: String? = null
    var number: String? = null
    var email: String? = null
    var type: String? = null
    var zangi: Boolean? = null

    constructor()

    constructor(fullNumber: String, number: String, email: String, type: String, zangi: Boolean) {
        this.fullNumber = fullNumber
        this.number = number
        this.email = email
        this.type = type
        this.zangi = zangi
    }
}
