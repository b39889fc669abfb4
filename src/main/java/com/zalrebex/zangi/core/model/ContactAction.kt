/*
 * Actions a contact entry can carry, stored in ContactInfo.action.
 */
package com.zalrebex.zangi.core.model

enum class ContactAction {
    BUBLE_CLICK,
    ADD_CONTACt;
}
