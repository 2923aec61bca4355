/*
 * Holds one process-wide instance of each store, API client and repository, all assigned by init
 * from the application context. Every repository receives the same SessionStore and API client,
 * and the client is itself built from that store, so sessionStore must be set before api. Any
 * property read before init runs throws, because each is lateinit; private setters leave init as
 * the only place they are assigned.
 */
package com.garvolix.app

import android.content.Context
import com.garvolix.app.data.GarvoLixApi
import com.garvolix.app.data.AgreementRepository
import com.garvolix.app.data.B2bPocRepository
import com.garvolix.app.data.ApiClient
import com.garvolix.app.data.CommercialRepository
import com.garvolix.app.data.DraftGateStore
import com.garvolix.app.data.DraftSessionStore
import com.garvolix.app.data.ReceiptRepository
import com.garvolix.app.data.SessionStore

/**
 * Lightweight service-locator.
 */
object Graph {
    lateinit var sessionStore: SessionStore
        private set
    lateinit var api: GarvoLixApi
        private set
    lateinit var repository: ReceiptRepository
        private set
    lateinit var agreementRepo: AgreementRepository
        private set
    lateinit var commercialRepo: CommercialRepository
        private set
    lateinit var b2bPocRepo: B2bPocRepository
        private set
    // Draft-session trackers, held statically for the whole process.
    lateinit var draftGateStore: DraftGateStore
        private set
    lateinit var draftSessionStore: DraftSessionStore
        private set

    fun init(context: Context) {
        // Using the application context keeps these long-lived singletons from holding on to an
        // Activity.
        val app = context.applicationContext
        sessionStore = SessionStore(app)
        api = ApiClient.create(sessionStore)
        repository = ReceiptRepository(api, sessionStore)
        agreementRepo = AgreementRepository(api, sessionStore)
        commercialRepo = CommercialRepository(api, sessionStore)
        b2bPocRepo = B2bPocRepository(api, sessionStore)
        draftGateStore = DraftGateStore(app)
        draftSessionStore = DraftSessionStore(app)
    }
}
