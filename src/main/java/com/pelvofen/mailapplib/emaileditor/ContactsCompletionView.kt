package com.pelvofen.mailapplib.emaileditor

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import app.account.Contact
import com.tokenautocomplete.TokenCompleteTextView

/**
 * To/Cc field of the compose screen: each recipient is a token showing the contact's name.
 * Typed text that matches no contact becomes a contact whose name and e-mail are that text.
 */
class ContactsCompletionView(context: Context, attrs: AttributeSet?) : TokenCompleteTextView<Contact?>(context, attrs) {

    override fun getViewForObject(contact: Contact?): View {
        val view = TextView(context)
        view.text = contact?.name
        return view
    }

    override fun defaultObject(completionText: String): Contact = Contact(completionText, completionText)
}
