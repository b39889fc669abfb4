package com.zalrebex.zangi.items

import com.zalrebex.zangi.core.model.mute.Mute

/**
 * One choice of the mute dialog: its text, the mute it sets, and whether it is the current one.
 */
class MuteListItem {
    private var name: String? = null
    private var muteType: Mute.MuteType = Mute.MuteType.NOT_MUTED
    private var checked = false

    fun setName(name: String?) {
        this.name = name
    }

    fun getName(): String? = name

    fun setMuteType(type: Mute.MuteType) {
        muteType = type
    }

    fun getMuteType(): Mute.MuteType = muteType

    fun setChecked(checked: Boolean) {
        this.checked = checked
    }

    fun isChecked(): Boolean = checked
}
