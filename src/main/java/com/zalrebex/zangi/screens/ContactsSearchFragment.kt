package com.zalrebex.zangi.screens

import android.content.ContentUris
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.contactcache.ContactCache
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.x2one.flow.R

/**
 * Picks the stored contact to add a number to: a search field (starting with the contact chosen in
 * the list before) over the phone's contacts. The chosen contact opens in the phone's contact
 * editor.
 */
class ContactsSearchFragment : BaseScreenFragment() {

    private val found = ArrayList<ZangiContact>()
    private lateinit var adapter: ArrayAdapter<String>

    init {
        setScreenTag(ContactsSearchFragment::class.java.canonicalName)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        root.isClickable = true
        val search = EditText(context)
        search.setHint(R.string.search)
        search.setSingleLine(true)
        search.setPadding(ViewUtils.dpToPx(16), ViewUtils.dpToPx(12), ViewUtils.dpToPx(16), ViewUtils.dpToPx(12))
        root.addView(search, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val list = ListView(context)
        adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, ArrayList<String>())
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> openInEditor(found[position]) }
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                filter(s?.toString() ?: "")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        search.setText(AvatarManager.getSelectedContact()?.name ?: "")
        filter(search.text.toString())
        return root
    }

    private fun filter(query: String) {
        ContactsScreenHelper.prepare()
        found.clear()
        for (contact in ContactCache.contacts) {
            val name = contact.name ?: ""
            if (query.isEmpty() || name.contains(query, true) || contact.numbers?.any { it.number?.contains(query) == true } == true) {
                found.add(contact)
            }
        }
        adapter.clear()
        adapter.addAll(found.map { it.name ?: it.displayNumber ?: "" })
        adapter.notifyDataSetChanged()
    }

    private fun openInEditor(contact: ZangiContact) {
        val intent = Intent(Intent.ACTION_EDIT)
        intent.data = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.extId)
        intent.putExtra("finishActivityOnSaveCompleted", true)
        // The number the picker was opened for (Add to existing contact) goes into the editor.
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, activity?.intent?.getStringExtra(AppConstants.NUMBER_EXTRA))
        if (intent.resolveActivity(activity!!.packageManager) != null) {
            startActivity(intent)
        }
        activity?.supportFragmentManager?.popBackStack()
    }
}
