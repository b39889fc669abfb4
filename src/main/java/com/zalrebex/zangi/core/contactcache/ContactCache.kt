/*
 * Keeps an in-memory copy of the phone-book contacts loaded from storage. It also holds lookup
 * maps by id and by number, and two alphabetically sectioned wrapper lists for display: one for
 * all contacts and one for those whose isZangi() is true. reload() wipes every collection, refills
 * them through addContact and builds the sectioned lists, then calls rebuildWrappers() to put
 * favorites and fixed menu rows on top. The updating flag spans that whole pass: reload() sets it
 * and only the end of rebuildWrappers() clears it. The first access to the object runs reload()
 * from init.
 */
package com.zalrebex.zangi.core.contactcache

import android.text.TextUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.enums.ContactFilterType
import com.zalrebex.zangi.core.model.contact.ContactWrapper
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.services.impl.StoragePaths
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object ContactCache {
    /**
     * Returns the live backing list, not a copy, so every caller shares it and sees reload()
     * clearing and refilling it.
     */
    val contacts: ArrayList<ZangiContact>
        get() {
            return contactList
        }

    /**
     * Live list of contacts that had at least one number with isZangi set when added; also not a
     * copy.
     */
    val zangiContacts: ArrayList<ZangiContact>
        get() {
            return zangiContactList
        }

    /**
     * Counts the HashSet, so contacts equal by that set's rules count once even if contactList
     * holds both.
     */
    val contactCount: Int
        get() = allContacts.size

    fun getContactById(id: Long): ZangiContact? {
        // while the cache is being rebuilt, read straight from storage
        if (updating.get()) {
            return ZangiEngine.getInstance().storageService.getContactByExtId(id)
        }
        // Null when no contact with this id was loaded.
        return contactsByExtId[id]
    }

    /**
     * Guards addContact so each contact lands in the lists, the id map and the zangi collections
     * as one step.
     */
    val lock: Any = Any()

    /**
     * A contact whose id repeats replaces the earlier one in contactsByExtId but appears twice in
     * contactList.
     */
    fun addContact(contact: ZangiContact) {
        synchronized(lock) {
            allContacts.add(contact)
            contactList.add(contact)
            contactsByExtId[contact.getExtId()] = contact
            if (contact.numbers != null) {
                for (number in contact.numbers) {
                    if (number.isZangi) {
                        zangiContactSet.add(contact)
                        zangiContactList.add(contact)
                        // Stops at the first qualifying number, so the contact is added to the
                        // zangi collections once however many such numbers it has.
                        break
                    }
                }
            }
        }
    }

    fun reload() {
        // A second call made while a reload is in progress returns at once.
        if (updating.get()) {
            return
        }
        updating.set(true)
        allContacts.clear()
        contactList.clear()
        zangiContactSet.clear()
        zangiContactList.clear()
        contactsByExtId.clear()
        contactsByNumber.clear()

        allOriginalWrappers.clear()
        internalOriginalWrappers.clear()

        // A null result leaves every collection empty, but rebuildWrappers() still runs, so
        // favorites and menu rows are built and the flag is reset.
        val contactList = ZangiEngine.getInstance().storageService.getAllContacts()
        if (contactList != null) {
            var ci: ContactWrapper?
            var letter = ""
            var letterTmp = ""
            for (contact in contactList) {
                addContact(contact)
                if (contact.numbers != null) {
                    for (pn in contact.numbers) {
                        val fullNumber = pn.getFullNumber()
                        if (fullNumber != null) {
                            // When two contacts share a full number, the one loaded later wins.
                            contactsByNumber[fullNumber] = contact
                        }
                    }
                }
                ci = ContactWrapper()
                ci.setContactObj(contact)
                // The first wrapper always gets a header: the lowercased first character of the
                // name, shown uppercased.
                if (allOriginalWrappers.size == 0) {
                    if (!TextUtils.isEmpty(ci.getName())) {
                        letter = ci.getName()!!.get(0).toString().lowercase(Locale.getDefault())
                    }
                    val ciTmp = ContactWrapper()
                    ciTmp.setSectionType(letter.uppercase(Locale.getDefault()))
                    allOriginalWrappers.add(ciTmp)
                } else {
                    val cih = allOriginalWrappers.get(allOriginalWrappers.size - 1)
                    // A new header starts only when this name differs from the previous entry's
                    // name and doesn't start with the current letter. For example, letter "a"
                    // followed by "Bob" opens "B".
                    if (!cih.getName().equals(ci.getName(), ignoreCase = true) &&
                        !ci.getName()!!.lowercase(Locale.getDefault()).startsWith(letter)
                    ) {
                        letter = ""
                        if (!TextUtils.isEmpty(ci.getName())) {
                            letter = ci.getName()!!.get(0).toString().lowercase(Locale.getDefault())
                        }
                        val ciTmp = ContactWrapper()
                        ciTmp.setSectionType(letter.uppercase(Locale.getDefault()))
                        allOriginalWrappers.add(ciTmp)
                    }
                }
                // Each contact follows whatever header was last added, so sections group names
                // correctly only when storage returns contacts ordered by name; "Al" after "Bob"
                // (letter "b") opens a second "A" section.
                allOriginalWrappers.add(ci)


                // The internal list tracks its own letter in letterTmp, so contacts it skips don't
                // move its sections; "Ann", "Ben", "Bo" with only Ann and Bo qualifying give
                // internal headers A and B.
                if (contact.isZangi()) {
                    ci = ContactWrapper()
                    ci.setContactObj(contact)
                    if (internalOriginalWrappers.size == 0) {
                        if (!TextUtils.isEmpty(ci.getName())) {
                            letterTmp = ci.getName()!!.get(0).toString().lowercase(Locale.getDefault())
                        }
                        val ciTmp = ContactWrapper()
                        ciTmp.setSectionType(letterTmp.uppercase(Locale.getDefault()))
                        internalOriginalWrappers.add(ciTmp)
                    } else {
                        val cih = internalOriginalWrappers.get(internalOriginalWrappers.size - 1)
                        if (!cih.getName().equals(ci.getName(), ignoreCase = true) &&
                            !ci.getName()!!.lowercase(Locale.getDefault()).startsWith(letterTmp)
                        ) {
                            letterTmp = ""
                            if (!TextUtils.isEmpty(ci.getName())) {
                                letterTmp = ci.getName()!!.get(0).toString().lowercase(Locale.getDefault())
                            }
                            val ciTmp = ContactWrapper()
                            ciTmp.setSectionType(letterTmp.uppercase(Locale.getDefault()))
                            internalOriginalWrappers.add(ciTmp)
                        }
                    }
                    internalOriginalWrappers.add(ci)
                }
            }
        }
        rebuildWrappers()
    }

    /**
     * Rebuilds the displayed lists from the cached originals and current favorites, so it can run
     * after favorites change without reloading contacts. Rows are inserted at index 0, so the
     * final order is the reverse of insertion: invite, create group, optional profile divider and
     * profile, favorite divider, favorites, favorite sub-list marker, then the sectioned contacts.
     */
    fun rebuildWrappers() {
        allWrappers.clear()
        internalWrappers.clear()
        favoriteZangiWrappers.clear()
        favoriteWrappers.clear()
        favoriteContactSet.clear()

        allWrappers.addAll(allOriginalWrappers)
        internalWrappers.addAll(internalOriginalWrappers)

        // Favorites come from StoragePaths, not from the cached contacts; every favorite goes to
        // the full list, and only those with isZangi() go to the internal one.
        val favoriteList = StoragePaths.getInstance().getFavoriteContacts(ContactFilterType.ALL)
        var ci: ContactWrapper
        for (favorite in favoriteList) {
            ci = ContactWrapper()
            ci.setFavoriteObj(favorite)
            favoriteWrappers.add(ci)
            favoriteContactSet.add(favorite)

            if (favorite.isZangi()) {
                ci = ContactWrapper()
                ci.setFavoriteObj(favorite)
                favoriteZangiWrappers.add(ci)
            }
        }

        var ciTmp = ContactWrapper()
        ciTmp.setSubListFavorite()
        allWrappers.add(0, ciTmp)
        allWrappers.addAll(0, favoriteWrappers)

        val favoriteDivider = ContactWrapper()
        favoriteDivider.setFavoriteDivider()
        allWrappers.add(0, favoriteDivider)

        // Both lists share the same marker and divider objects; this must run before ciTmp is
        // reassigned below, or the internal list would get the wrong row.
        internalWrappers.add(0, ciTmp)
        internalWrappers.addAll(0, favoriteZangiWrappers)
        internalWrappers.add(0, favoriteDivider)

        if (AppConstants.SHOW_REG_PROFILE) {
            ciTmp = ContactWrapper()
            ciTmp.setRegProfile(ZangiEngine.getInstance().zangiProfileService.getProfile())
            allWrappers.add(0, ciTmp)
            internalWrappers.add(0, ciTmp)

            ciTmp = ContactWrapper()
            ciTmp.setRegProfileDivider()
            allWrappers.add(0, ciTmp)
            internalWrappers.add(0, ciTmp)
        }

        ciTmp = ContactWrapper()
        ciTmp.setSubListCreateGroup()
        allWrappers.add(0, ciTmp)
        internalWrappers.add(0, ciTmp)

        ciTmp = ContactWrapper()
        ciTmp.setSubListInvite()
        allWrappers.add(0, ciTmp)
        internalWrappers.add(0, ciTmp)

        // Clearing the flag ends the window opened by reload(), so getContactById goes back to the
        // in-memory map; a direct call also clears it.
        updating.set(false)
    }

    private val allContacts = HashSet<ZangiContact>()
    private val contactList = ArrayList<ZangiContact>()
    private val zangiContactSet = HashSet<ZangiContact>()
    private val zangiContactList = ArrayList<ZangiContact>()
    val contactsByExtId: HashMap<Long, ZangiContact> = HashMap()
    val contactsByNumber: HashMap<String, ZangiContact> = HashMap()

    private val allOriginalWrappers = ArrayList<ContactWrapper>() //without favorite
    val internalOriginalWrappers = ArrayList<ContactWrapper>() //without favorite

    val allWrappers = ArrayList<ContactWrapper>()
    val internalWrappers = ArrayList<ContactWrapper>()

    private val favoriteContactSet = HashSet<ZangiContact>()
    private val favoriteWrappers: MutableList<ContactWrapper> = ArrayList<ContactWrapper>()
    private val favoriteZangiWrappers: MutableList<ContactWrapper> = ArrayList<ContactWrapper>()

    private val updating = AtomicBoolean(false)

    init {
        reload()
    }
}
