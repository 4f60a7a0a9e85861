/*
 * Connects the mail app to a paired smartwatch through the deck library. Each incoming mail
 * becomes a card in a locally persisted deck and also a pop-up notification. Menu choices made on
 * the watch come back through CardListener and become mail actions or canned replies. A single
 * instance comes from getInstance; its constructor connects, registers the listeners and the state
 * receiver, then starts a main-looper timer that re-runs initialize on a worker thread every five
 * minutes. The deck is kept as one encoded string in a private preferences file, so each change
 * reads it, edits it, pushes it to the watch and writes it back.
 */
package com.pelvofen.mailapplib.toq

import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.content.ContextCompat
import app.backup.StringIds
import app.backup.ViewFactory
import cards.Card
import cards.CardList
import cards.NotificationCard
import cards.TextCard
import app.commands.CommandTextMapper
import deck.DeckException
import deck.DeckManager
import deck.DeckManagerListener
import deck.DeckOfCards
import deck.RemoteNotification
import deck.ResourceStore
import events.CardEventListener
import images.CardImage
import logging.Logger
import receiver.ToqStateReceiver
import util.ParcelableCodec

class ToqManager private constructor(private val context: Context) {
    /**
     * Assigned by initialize, which the constructor runs before any other method can be called;
     * most methods dereference it with !! on that basis.
     */
    private var toqApi: DeckManager? = null
    /**
     * Gates all Logger output. Only handleMessage assigns it, and only to true, so once it is on
     * it stays on for the life of the instance.
     */
    private var debug = false
    private val installListener: InstallListener
    private val cardListener: CardListener
    /**
     * Registered again on every initialize; registerBroadcastReceiver unregisters it first.
     */
    private val receiver = ToqStateReceiver()
    /**
     * Assigned in init only after the first initialize() call, so code reached from initialize
     * must not read this field.
     */
    private val prefs: SharedPreferences

    /**
     * Body of the periodic refresh: it re-initializes, then queues the next tick 300000 ms (5 × 60
     * × 1000, five minutes) later. The reschedule sits inside the try, so if initialize throws, no
     * further message is queued and the loop stops.
     */
    private val refreshRunnable = Runnable {
        try {
            initialize()
            handler.sendEmptyMessageDelayed(1, (60 * 1000 * 5).toLong())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Drives the refresh loop on the main looper. It is declared before the init block because
     * init posts to it. The message's what value is not checked, so any message starts a refresh.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Runs refreshRunnable on a new thread so initialize stays off the main thread; that
            // runnable queues the next message, which keeps the loop going.
            Thread(refreshRunnable).start()
            // Preferences are read afresh on each tick. debug turns on only when show_accessory is
            // true and current_accessory is 0; with the defaults false and -1 it stays off.
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            if (prefs.getBoolean("show_accessory", false)
                    && prefs.getInt("current_accessory", -1) == 0) {
                debug = true
            }
        }
    }

    /**
     * Order matters here: the listeners must exist before initialize registers them. The first
     * refresh tick comes after 60000 ms (one minute), and later ticks come every five minutes from
     * refreshRunnable.
     */
    init {
        installListener = InstallListener()
        cardListener = CardListener()
        initialize()
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        handler.sendEmptyMessageDelayed(1, (60 * 1000).toLong())
    }

    /**
     * archive, deleteMessage and markAsRead follow one pattern: the helper acts on the message
     * behind cardId and returns a state that showActionResult reports to the user.
     * markHighPriority and openCard skip the result step.
     */
    private fun archive(cardId: String) {
        val helper = ViewFactory.appInfoHelper
        val state = helper.archive(context, cardId)
        helper.showActionResult(context, state)
    }

    /**
     * Removes one card from the stored deck and pushes the smaller deck to the watch. It returns
     * without changes, logging only when debug is on, if the stored deck can't be read or is
     * absent, or if no card has the id.
     */
    private fun deleteNotification(notificationId: String) {
        if (debug) Logger.info(TAG, "Toq: onDelete: notification ID: $notificationId")
        var toDelete: Card? = null
        val deckOfCards: DeckOfCards? = try {
            getStoredDeck()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (deckOfCards == null) {
            if (debug) Logger.warn(TAG, "Toq: onDelete: no notifications found -- aborting: $notificationId")
            return
        }

        val cards = deckOfCards.getCardList()
        val len = cards.size()

        // Linear scan that takes only the first card with a matching id, so any later duplicates
        // stay in the deck.
        for (i in 0 until len) {
            val n = cards.get(i)
            if (notificationId == n.getCardId()) {
                toDelete = n
                break
            }
        }

        if (toDelete != null) {
            cards.remove(toDelete)

            // The watch update comes first. If updateDeck throws, saveDeck and the confirmation
            // are skipped and the stored deck still holds the card, though the in-memory list has
            // already lost it.
            try {
                val updateResponseListener = ResourceStore()
                toqApi!!.updateDeck(deckOfCards, updateResponseListener)
                saveDeck(deckOfCards)
                // confirmation_notification defaults to true, so confirmations are sent unless the
                // user has turned them off.
                if (prefs.getBoolean("confirmation_notification", true)) {
                    val title = context.getString(StringIds.removed)
                    val msg = context.getString(StringIds.removed_toq)
                    sendConfirmation(context, title, msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            if (debug) Logger.warn(TAG, "Toq: onDelete: cannot find notification to remove -- aborting: $notificationId")
        }
    }

    /**
     * Clears every card, not only the one whose menu was used.
     */
    private fun deleteAll() {
        clearAllCards()
    }

    private fun deleteMessage(cardId: String) {
        val helper = ViewFactory.appInfoHelper
        val state = helper.deleteMessage(context, cardId)
        helper.showActionResult(context, state)
    }

    private fun markAsRead(cardId: String) {
        val helper = ViewFactory.appInfoHelper
        val state = helper.markAsRead(context, cardId)
        helper.showActionResult(context, state)
    }

    private fun markHighPriority(cardId: String) {
        val helper = ViewFactory.appInfoHelper
        helper.markHighPriority(context, cardId)
    }

    private fun openCard(cardId: String) {
        val helper = ViewFactory.appInfoHelper
        helper.openMessage(context, cardId)
    }

    /**
     * Receives card events from DeckManager. Only menu selections lead to actions; the other
     * callbacks just log when debug is on.
     */
    private inner class CardListener : CardEventListener {

        override fun onCardOpened(cardId: String) {
            if (debug) Logger.info(TAG, "Toq: notification opened: $cardId")
        }

        override fun onCardInvisible(cardId: String) {
            if (debug) Logger.info(TAG, "Toq: notification invisible: $cardId")
        }

        override fun onMenuOptionSelected(cardId: String, optionChoice: String) {
            Log.i(TAG, "onMenuOptionSelected: " + optionChoice)
            // Handling is posted to the main looper, where ensureConnected runs; handleMenuOption
            // then moves the action itself to a new worker thread.
            val handler = Handler(context.mainLooper)
            val theCardId = cardId
            handler.post { handleMenuOption(theCardId, optionChoice) }
        }

        override fun onCardVisible(cardId: String) {
            if (debug) Logger.info(TAG, "Toq: notification visible: $cardId")
        }

        override fun onCardClosed(cardId: String) {
            if (debug) Logger.info(TAG, "Toq: notification closed: $cardId")
        }

        private fun handleMenuOption(cardId: String, option: String) {
            // Connects before the worker starts so the action finds the watch connected when
            // possible. ensureConnected swallows connection failures, so the worker runs either
            // way.
            ensureConnected()
            object : Thread () {
                override fun run() {
                    processMenuOption(cardId, option)
                }
            }.start()
        }

        /**
         * Matches the chosen label against localized command strings. Checks run in order:
         * built-in commands first, then each canned reply by its default name and by the name the
         * user gave it. A user name equal to a built-in label therefore triggers the built-in
         * command. These labels must match what getCommandNames put on the card.
         */
        private fun processMenuOption(theCardId: String, optionChoice: String) {
            val helper = ViewFactory.appInfoHelper
            // Both helper calls run before the chosen action on every selection, including
            // unsupported ones.
            helper.startAccessoryAction(context)
            helper.prepareAccessoryAction(context)

            val cardId: String
            // the summary notification stands for the most recently sent card
            cardId = if (theCardId == "notification") {
                lastCardId
            } else {
                theCardId
            }
            if (optionChoice == context.getString(StringIds.open)) {
                openCard(cardId)
            } else if (optionChoice == context.getString(StringIds.delete) ||
                optionChoice == context.getString(StringIds.remove_notice)) {
                // Delete and remove-notice only drop the card from the watch deck; delete_message
                // below acts on the message itself through the helper.
                deleteNotification(cardId)
            } else if (optionChoice == context.getString(StringIds.mark_as_read)) {
                markAsRead(cardId)
            } else if (optionChoice == context.getString(StringIds.delete_message)) {
                deleteMessage(cardId)
            } else if (optionChoice == context.getString(StringIds.delete_all) ||
                optionChoice == context.getString(StringIds.remove_all)) {
                deleteAll()
            } else if (optionChoice == context.getString(StringIds.mark_high_pri)) {
                markHighPriority(cardId)
            } else if (optionChoice == context.getString(StringIds.archive)) {
                archive(cardId)
            } else {
                // For canned replies, slot N is recognized by its default label canned_reply_nameN
                // or by the user's name stored under accessory_actionN_name. Both map to the text
                // under accessory_actionN_data, which falls back to canned_reply_default_N when
                // nothing is saved. For example, if the user renamed slot 3 and picks it,
                // canned_reply_3_user matches and accessory_action3_data is sent.
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)

                val canned_reply_1 = context.getString(StringIds.canned_reply_name1)
                val canned_reply_2 = context.getString(StringIds.canned_reply_name2)
                val canned_reply_3 = context.getString(StringIds.canned_reply_name3)
                val canned_reply_4 = context.getString(StringIds.canned_reply_name4)
                val canned_reply_5 = context.getString(StringIds.canned_reply_name5)

                val canned_reply_key_1 = "accessory_action1_name"
                val canned_reply_key_2 = "accessory_action2_name"
                val canned_reply_key_3 = "accessory_action3_name"
                val canned_reply_key_4 = "accessory_action4_name"
                val canned_reply_key_5 = "accessory_action5_name"

                val canned_reply_1_user = prefs.getString(canned_reply_key_1, "")
                val canned_reply_2_user = prefs.getString(canned_reply_key_2, "")
                val canned_reply_3_user = prefs.getString(canned_reply_key_3, "")
                val canned_reply_4_user = prefs.getString(canned_reply_key_4, "")
                val canned_reply_5_user = prefs.getString(canned_reply_key_5, "")

                if (optionChoice == canned_reply_1) {
                    val data_key = "accessory_action1_data"
                    val data = prefs.getString(data_key, context.getString(StringIds.canned_reply_default_1))
                    sendReply(cardId, data)
                } else if (optionChoice == canned_reply_1_user) {
                    val data_key = "accessory_action1_data"
                    val data = prefs.getString(data_key, context.getString(StringIds.canned_reply_default_1))
                    sendReply(cardId, data)
                } else if (optionChoice == canned_reply_2) {
                    val data_key = "accessory_action2_data"
                    val data = prefs.getString(data_key, context.getString(StringIds.canned_reply_default_2))
                    sendReply(cardId, data)
                } else if (optionChoice == canned_reply_2_user) {
                    val data_key = "accessory_action2_data"
                    val data = prefs.getString(data_key, context.getString(StringIds.canned_reply_default_2))
                    sendReply(cardId, data)
                } else if (optionChoice == canned_reply_3) {
                    val data_key = "accessory_action3_data"
                    val data = prefs.getString(data_key, context.getString(StringIds.canned_reply_default_3))
                    sendReply(cardId, data)
                } else if (optionChoice == canned_reply_3_user) {
                    val data_key = "accessory_action3_data"
                    val data = prefs.getString(data_key, context.getString(StringIds.canned_reply_default_3))
                    sendReply(cardId, data)
                } else if (optionChoice == canned_reply_4) {
                    val data_key = "accessory_action4_data"
                    val data = prefs.getString(data_key, context.getString(StringIds.canned_reply_default_4))
                    sendReply(cardId, data)
                } else if (optionChoice == canned_reply_4_user) {
                    val data_key = "accessory_action4_data"
                    val data = prefs.getString(data_key, context.getString(StringIds.canned_reply_default_4))
                    sendReply(cardId, data)
                } else if (optionChoice == canned_reply_5) {
                    val data_key = "accessory_action5_data"
                    val data = prefs.getString(data_key, context.getString(StringIds.canned_reply_default_5))
                    sendReply(cardId, data)
                } else if (optionChoice == canned_reply_5_user) {
                    val data_key = "accessory_action5_data"
                    val data = prefs.getString(data_key, context.getString(StringIds.canned_reply_default_5))
                    sendReply(cardId, data)
                } else {
                    // A label that matches nothing is only logged. One example is a canned reply
                    // renamed after the card was sent: the card still shows the old name, which
                    // neither value for that slot matches unless it is the default.
                    if (debug) Logger.error(TAG, "Command not supported: " + optionChoice)
                }
            }

            if (debug) Logger.info(TAG, "Toq: option selected: $optionChoice")
        }
    }

    /**
     * Sends message as a reply to the mail behind cardId. The helper's success flag chooses
     * between the sent and the failed confirmation texts.
     */
    private fun sendReply(cardId: String, message: String?) {
        val state = ViewFactory.appInfoHelper
        val success = state.sendReply(context, null, cardId, message)

        if (prefs.getBoolean("confirmation_notification", true)) {
            if (success) {
                val title = context.getString(StringIds.sent)
                val msg = context.getString(StringIds.send_success_toq)
                sendConfirmation(context, title, msg)
            } else {
                val title = context.getString(StringIds.failed)
                val msg = context.getString(StringIds.send_fail_toq)
                sendConfirmation(context, title, msg)
            }
        }
    }

    /**
     * Runs once from the constructor and again on every refresh tick. For that reason each
     * listener is removed before it is added back, and the receiver is unregistered before it is
     * registered. start and ensureConnected follow, so a dropped connection is retried every five
     * minutes.
     */
    private fun initialize() {
        toqApi = DeckManager.getInstance(context)
        toqApi?.removeDeckManagerListener(installListener)
        toqApi?.addDeckManagerListener(installListener)
        toqApi?.removeCardEventListener(cardListener)
        toqApi?.addCardEventListener(cardListener)
        registerBroadcastReceiver(context)
        toqApi?.start()
        ensureConnected()
    }

    private fun registerBroadcastReceiver(context: Context) {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver isn't
            // registered, as on the first call; the catch absorbs that.
            context.unregisterReceiver(receiver)
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // The filter covers the watch companion app's bluetooth, pairing and connection
        // broadcasts, which ToqStateReceiver handles.
        val filter = IntentFilter()
        filter.addAction("com.qualcomm.toq.smartwatch.bluetooth.enabled")
        filter.addAction("com.qualcomm.toq.smartwatch.bluetooth.disabled")
        filter.addAction("com.qualcomm.toq.smartwatch.paired")
        filter.addAction("com.qualcomm.toq.smartwatch.unpaired")
        filter.addAction("com.qualcomm.toq.smartwatch.connected")
        filter.addAction("com.qualcomm.toq.smartwatch.disconnected")
        // The Toq app is another app, so the receiver is exported (required from API 34).
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * Registered with DeckManager for applet lifecycle events. It only logs, and connect and
     * disconnect events are ignored.
     */
    private inner class InstallListener : DeckManagerListener {

        override fun onInstallationDenied() {
            if (debug) Logger.info(TAG, "Toq: Installation Denied")
        }

        override fun onUninstalled() {
            if (debug) Logger.info(TAG, "Toq: Uninstalled")
        }

        override fun onConnected() {
        }

        override fun onDisconnected() {
        }

        override fun onInstallationSuccessful() {
            if (debug) Logger.info(TAG, "Toq: Installation successful")
        }
    }

    /**
     * Shows a short status pop-up on the watch outside the deck, so it is never saved. The
     * constructor gets an empty title and one empty line, which the setters then replace. A
     * DeckException is logged and dropped.
     */
    private fun sendConfirmation(context: Context, subject: String, body: String) {
        // Sends a notification without creating a deck of cards
        val notification = NotificationCard(System.currentTimeMillis(), "", arrayOf(""))
        notification.setRemovable(true)
        notification.setTitleText(subject) // sets the title label of this notification
        notification.setNotificationText(arrayOf(body)) // sets the body content of this notification
        val ntn = RemoteNotification(context, notification)
        try {
            toqApi!!.sendNotification(ntn)
        } catch (e: DeckException) {
            Log.e(TAG, "Toq: sendNotification: " + e.message)
        }

    }

    /**
     * Adds a new card at the top of the stored deck, saves the deck, then pushes it to the watch
     * if the applet is installed. An absent stored deck starts a new empty one, but a stored deck
     * that can't be decoded makes the method return early without sending anything.
     */
    private fun sendCard(context: Context, cardId: String, title: String, subject: String, body: String) {
        ensureConnected()
        // Retrieving the last locally stored deck of cards or creating a new deck if one doesn't exist

        val deckOfCards = try {
            getStoredDeck() ?: DeckOfCards(context, CardList())
        } catch (e: Exception) {
            if (debug) Logger.error(TAG, "Toq: Exception: " + e.message)
            return
        }

        val cards = deckOfCards.getCardList() // returns all the cards in the deck

        // removing oldest card from the deck if the limit of 20 has reached
        if (cards.size() == 20) {
            // Cards go in at index 0, so the last index holds the oldest. For example, with 20
            // cards, index 19 is dropped, the new card is added, and the deck stays at 20.
            cards.removeAt(cards.size() - 1)
        }

        // cardId is the key that deleteNotification later searches for. The menu labels come from
        // getCommandNames and are what processMenuOption matches against.
        val card = TextCard(cardId, title, System.currentTimeMillis(), subject, arrayOf(""))
        card.setRemovable(true)
        card.setMenuOptions(getCommandNames(context)) // sets the command labels
        card.setShowDivider(true)
        card.setTitleText(title) // sets the title text of this card
        card.setSubjectText(subject) // sets the subject text of this card
        card.setMessageText(arrayOf(body)) // sets the body content of this card
        card.setRemovable(true)
        card.setShowDivider(true)
        card.setTimeMillis(System.currentTimeMillis()) // sets the time of receipt to "now"

        // Adding the email card to the top of the deck...
        cards.add(0, card)

        // Storing the deck of cards to local storage...
        try {
            // Saving happens before the watch update, so the stored deck holds the new card even
            // when updateDeck fails or the applet isn't installed.
            saveDeck(deckOfCards)
        } catch (e: Exception) {
            if (debug) Logger.error(TAG, "Toq: Cannot store cards: " + e.message)
        }

        val updateResponseListener = ResourceStore()

        try {
            // When the applet isn't installed, the deck is only stored locally and nothing is
            // pushed.
            if (!toqApi!!.isInstalled()) {
                if (debug) Logger.warn(TAG, "Warning: Toq Applet deactivated: Go to Qualcomm Toq App -> 'More Applets' to reactivate")
            } else {
                if (debug) Logger.info(TAG, "Toq: installed: updating")
                toqApi!!.updateDeck(deckOfCards, updateResponseListener)
            }
        } catch (e: Exception) {
            if (debug) Logger.info(TAG, "Toq: Cannot send notification: " + e.message)
        }

    }

    // Sending a notification to the Toq smartwatch...
    private fun sendCardNotification(context: Context, title: String, subject: String, body: String) {
        // Pop-up for a new mail. The title is the sender passed by sendNotification, the text is
        // two lines (subject, then body), and it carries the same menu labels as the card.
        val notification = NotificationCard(System.currentTimeMillis(), title, arrayOf(subject))
        notification.setRemovable(true)
        notification.setMenuOptions(getCommandNames(context)) // sets the command labels
        notification.setSubjectInBody(true)
        notification.setTitleInFooter(true)
        notification.setTitleText(title) // sets the title label of this notification
        notification.setNotificationText(arrayOf(subject, body)) // sets the body content of this notification

        val ntn = RemoteNotification(context, notification)

        try {
            toqApi!!.sendNotification(ntn)
        } catch (e: DeckException) {
            Log.e(TAG, "Toq: sendNotification: " + e.message)
        }

    }

    /**
     * Encodes the whole deck with ParcelableCodec into one string in the private toq_prefs_file
     * store, under the key getStoredDeck reads. apply updates the in-memory preferences at once
     * and writes to disk in the background.
     */
    private fun saveDeck(deckOfCards: DeckOfCards) {

        val sharedPrefs = context.getSharedPreferences("toq_prefs_file", Context.MODE_PRIVATE)
        val editor = sharedPrefs.edit()

        val deckOfCardsStr = ParcelableCodec.encode(deckOfCards)

        editor.putString("deck_of_cards_key", deckOfCardsStr)
        editor.putInt("deck_of_cards_version_key", 140)
        editor.apply()
    }

    /**
     * Decodes an image from the app's assets, and use closes the stream. Any thrown failure is
     * rethrown with the file name attached; decodeStream returns null rather than throwing on data
     * it can't decode.
     */
    private fun loadIcon(fileName: String): Bitmap? {
        try {
            return context.assets.open(fileName).use { istr -> BitmapFactory.decodeStream(istr) }
        } catch (ex: Exception) {
            throw Exception("An error occurred getting the icon: $fileName", ex)
        }

    }

    private fun isSupported(): Boolean {
        return true
    }

    /**
     * Returns the deck saved by saveDeck, or null when nothing has been saved yet. A decode error
     * is not caught here; deleteNotification and sendCard catch it.
     */
    private fun getStoredDeck(): DeckOfCards? {
        val demoCompatible = isSupported()
        if (!demoCompatible) {
            Log.w("DeckOfCards", "ToqApiDemo.getStoredDeckOfCards - stored deck of cards not valid for this version of the demo, recreating...")
            return null
        }

        val sharedPrefs = context.getSharedPreferences("toq_prefs_file", Context.MODE_PRIVATE)
        val decString = sharedPrefs.getString("deck_of_cards_key", null)
        return if (decString != null) ParcelableCodec.decode(decString, DeckOfCards.CREATOR) as DeckOfCards else null
    }

    /**
     * Public entry point for a new mail. It stores and pushes a card, records the card's id as
     * lastCardId for menu choices that arrive with the id "notification", then shows the pop-up.
     * lastCardId lives in the companion object, so it is shared process-wide and not persisted.
     */
    fun sendNotification(context: Context, notificationCardId: String, sender: String, subject: String, body: String) {
        sendCard(context, notificationCardId, sender, subject, body)
        lastCardId = notificationCardId
        sendCardNotification(context, sender, subject, body)
    }

    /**
     * Connects only when not already connected. A DeckException from connect is swallowed, so
     * callers go on whether or not the connection came up.
     */
    fun ensureConnected() {
        if (!toqApi!!.isConnected()) {
            try {
                toqApi!!.connect()
            } catch (e: DeckException) {
            }

        }
    }

    /**
     * Replaces the whole deck with an empty one on the watch and in storage. As in
     * deleteNotification, storage is written only after updateDeck returns without throwing.
     */
    fun clearAllCards() {
        if (debug) Logger.info(TAG, "Toq: onDeleteAll")
        ensureConnected()
        val notifications = CardList()
        val deckOfCards = DeckOfCards(context, notifications)

        try {
            val updateResponseListener = ResourceStore()
            toqApi!!.updateDeck(deckOfCards, updateResponseListener)
            saveDeck(deckOfCards)
            if (debug) Logger.info(TAG, "Toq: onDeleteAll: Success")
        } catch (e: Exception) {
            e.printStackTrace()
            if (debug) Logger.warn(TAG, "Toq: onDeleteAll: Failure: " + e.message)
        }

    }

    /**
     * Builds the five menu labels shown on cards and notifications. Each commandN preference holds
     * an index that CommandTextMapper turns into a string resource; the defaults are 0, 9, 2, 3
     * and 6 for slots one to five. Slot position decides which canned reply name is used: for
     * example, command3 set to 2 shows accessory_action3_name, or canned_reply_name3 when that is
     * unset.
     */
    private fun getCommandNames(context: Context): Array<String?> {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        val command_one = prefs.getInt("command1", 0)
        val command_two = prefs.getInt("command2", 9)
        val command_three = prefs.getInt("command3", 2)
        val command_five = prefs.getInt("command5", 6)
        val command_four = prefs.getInt("command4", 3)

        val commands = arrayOfNulls<String>(5)
        commands[0] = context.getString(CommandTextMapper.getTextResId(command_one))
        commands[1] = context.getString(CommandTextMapper.getTextResId(command_two))
        commands[2] = context.getString(CommandTextMapper.getTextResId(command_three))
        commands[3] = context.getString(CommandTextMapper.getTextResId(command_four))
        commands[4] = context.getString(CommandTextMapper.getTextResId(command_five))

        // command 2 is a canned reply whose label the user may have renamed
        if (command_one == 2) {
            val pref = "accessory_action1_name"
            // This label must equal what processMenuOption compares against, its canned_reply_N or
            // canned_reply_N_user value for the same N. Both read the same accessory_actionN_name
            // key, so renaming it changes both sides.
            val cmd = prefs.getString(pref, this.context.getString(StringIds.canned_reply_name1))
            commands[0] = cmd
        }

        if (command_two == 2) {
            val pref = "accessory_action2_name"
            val cmd = prefs.getString(pref, this.context.getString(StringIds.canned_reply_name2))
            commands[1] = cmd
        }

        if (command_three == 2) {
            val pref = "accessory_action3_name"
            val cmd = prefs.getString(pref, this.context.getString(StringIds.canned_reply_name3))
            commands[2] = cmd
        }

        if (command_four == 2) {
            val pref = "accessory_action4_name"
            val cmd = prefs.getString(pref, this.context.getString(StringIds.canned_reply_name4))
            commands[3] = cmd
        }

        if (command_five == 2) {
            val pref = "accessory_action5_name"
            val cmd = prefs.getString(pref, this.context.getString(StringIds.canned_reply_name5))
            commands[4] = cmd
        }

        return commands
    }

    /**
     * Installs the applet with an empty deck and two icons loaded from assets, but only when it
     * isn't installed yet. Returns true when it was already installed or when install returns
     * normally. Returns false on any exception, including a missing icon asset.
     */
    fun install(context: Context): Boolean {
        try {
            if (!toqApi!!.isInstalled()) {
                val notifications = CardList()
                val deckOfCards = DeckOfCards(context, notifications)

                // updating icons
                val icons = arrayOf<CardImage>(CardImage("white", loadIcon("toq_white.png"), 1),
                        CardImage("color", loadIcon("toq_color.png"), 2))
                val updateResponseListener = ResourceStore()
                deckOfCards.addCardImages(updateResponseListener, icons)
                toqApi!!.install(deckOfCards, updateResponseListener)

            }
            return true
        } catch (e: DeckException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Only DeckException is caught, and it gives false; other exceptions propagate to the caller.
     */
    val isInstalled: Boolean
        get() {
            try {
                return toqApi!!.isInstalled()
            } catch (e: DeckException) {
                if (debug) Logger.info(TAG, "Toq: isInstalled: Exception")
            }

            return false
        }

    companion object {

        private val TAG = ToqManager::class.java.name
        /**
         * Set once by getInstance. The context from the first call is kept for the life of the
         * instance, and later calls ignore their context.
         */
        private var instance: ToqManager? = null
        private var lastCardId = ""

        /**
         * Synchronized, so concurrent first calls build only one instance; building it runs
         * initialize and starts the refresh loop.
         */
        @Synchronized
        fun getInstance(context: Context): ToqManager {
            var i = instance
            if (i == null) {
                i = ToqManager(context)
                instance = i
            }
            return i
        }
    }
}
