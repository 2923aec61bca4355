/*
 * Checks draft persistence through Robolectric's application context. A snapshot codec must
 * round-trip, return null for what it cannot read and judge age against a time-to-live. A session
 * store is keyed by account, mode and space. A gate store keeps blocked items in storage but holds
 * the sync banner in the instance only. Where persistence matters, a test writes through one
 * instance and reads back through a fresh one.
 */
package com.garvolix.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The draft snapshot codec, the per-account draft store and the gate store. */
@RunWith(RobolectricTestRunner::class)
class DraftStoresTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The first participant is the initiator-recorder; the second takes whatever role
     * DraftParticipant gives by default.
     */
    private val people = listOf(DraftParticipant("me", "张三", ParticipantRole.INITIATOR_RECORDER), DraftParticipant("cp", "李四"))

    @Test
    fun codecRoundTripsAndFailsClosedOnUnknownVersionsAndOldDrafts() {
        val record = ListenSession.newRecord(people, "cp", UtteranceSource.ORIGINAL, "收到3000元", id = "r1", now = 5L)
        val snapshot = DraftSessionSnapshot(savedAt = 1_000L, participants = people, records = listOf(record), title = "维修款")
        assertEquals(snapshot, DraftSessionCodec.decode(DraftSessionCodec.encode(snapshot)))
        // A schema version the codec does not know (3 here) decodes to null, not to a partial
        // snapshot; malformed JSON does the same.
        assertNull(DraftSessionCodec.decode(DraftSessionCodec.encode(snapshot.copy(schemaVersion = 3))))
        assertNull(DraftSessionCodec.decode("{not json"))
        // Version 1 with unknown keys still decodes, flagged as legacy, so callers can tell an old
        // draft from a current one.
        assertTrue(DraftSessionCodec.decode("""{"schemaVersion":1,"extra":true}""")!!.isLegacy)
        // The expiry bound is inclusive: a draft saved at 1000 is live at exactly 1000 + TTL_MS
        // and expired one millisecond later; a savedAt of 0 is already expired at now 1.
        assertFalse(DraftSessionCodec.isExpired(1_000L, now = 1_000L + DraftSessionCodec.TTL_MS))
        assertTrue(DraftSessionCodec.isExpired(1_000L, now = 1_001L + DraftSessionCodec.TTL_MS))
        assertTrue(DraftSessionCodec.isExpired(0L, now = 1L))
    }

    @Test
    fun sessionStoreKeepsOneDraftPerAccountModeAndSpaceAndDropsStaleOnes() {
        val store = DraftSessionStore(app)
        val fresh = DraftSessionSnapshot(savedAt = System.currentTimeMillis(), title = "A")
        store.save("13800000001", "receipt", "c2c", fresh)
        // A second store instance reads the same draft, so the data lives in shared storage and
        // not in the object.
        assertEquals(fresh, DraftSessionStore(app).load("13800000001", "receipt", "c2c"))
        assertNull(store.load("13800000001", "agreement", "c2c"))
        // An empty account and a blank one (a single space) resolve to the same guest slot.
        store.save("", "receipt", "c2c", fresh.copy(title = "guest"))
        assertEquals("guest", store.load(" ", "receipt", "c2c")?.title)
        // Saving a snapshot stamped at 1 ms overwrites the fresh one, and load then returns null
        // because that draft is past its TTL.
        store.save("13800000001", "receipt", "c2c", fresh.copy(savedAt = 1L))
        assertNull(store.load("13800000001", "receipt", "c2c"))
        store.clear("", "receipt", "c2c")
        assertNull(store.load("", "receipt", "c2c"))
    }

    @Test
    fun gateStoreKeepsBlockedItemsAcrossInstancesButShowsABannerOnce() {
        DraftGateStore(app).saveBlockedItems("ag1", listOf("付款日期", "金额"))
        val store = DraftGateStore(app)
        assertEquals(listOf("付款日期", "金额"), store.blockedItems("ag1"))
        store.saveBlockedItems("ag1", emptyList())
        assertTrue(store.blockedItems("ag1").isEmpty())
        store.saveSyncBanner("ag1", "已同步")
        // A fresh instance sees no banner, while the instance that saved it can peek without
        // removing it; consume returns it once and then null.
        assertNull(DraftGateStore(app).peekSyncBanner("ag1"))
        assertEquals("已同步", store.peekSyncBanner("ag1"))
        assertEquals("已同步", store.consumeSyncBanner("ag1"))
        assertNull(store.consumeSyncBanner("ag1"))
    }
}
