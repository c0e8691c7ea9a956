/*
 * Tests of the Gson adapter factory that reads batch responses, and of how batch requests are
 * written. Each item keeps its status and headers; a body is parsed only for successful statuses,
 * so an error body comes back as null. Requests are written as JSON with a method and a path.
 */
package com.garvira.android.network.models

import app.auth.BatchResponseAdapterFactory
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BatchResponseItemTest {
    data class Item(val id: String, val title: String?)

    /**
     * The factory is registered here just as the app registers it, so items are read the same way
     * in the test.
     */
    private val gson = GsonBuilder().serializeNulls().registerTypeAdapterFactory(BatchResponseAdapterFactory.create()).create()

    /** As Retrofit asks for it: List<BatchResponseItem<B>>. */
    private fun <B> parse(json: String, body: Class<B>): List<BatchResponseItem<B>> = gson.fromJson(json,
        TypeToken.getParameterized(List::class.java, TypeToken.getParameterized(BatchResponseItem::class.java, body).type).type)

    @Test fun bodiesOfSuccessesOnlyAndHeadersAsSent() {
        /**
         * The third item puts status last, which shows that key order doesn't matter.
         */
        val items = parse("""[
            {"status": 200, "headers": {"X-Garvira-Count": "3"}, "body": {"id": "f1", "title": "Emma"}},
            {"status": 404, "headers": {}, "body": {"code": "not-found", "field": "id"}},
            {"body": {"id": "f2", "title": null}, "headers": {"Link": ["a", "b"]}, "status": 201}
        ]""", Item::class.java)
        assertEquals(listOf(200, 404, 201), items.map { it.status })
        assertEquals(Item("f1", "Emma"), items[0].body)
        /**
         * Header lookup ignores case, and a header given as an array keeps each of its values.
         */
        assertEquals("3", items[0].headers.get("x-garvira-count"))
        /**
         * The 404 item has a body in the JSON, but it is not parsed.
         */
        assertNull(items[1].body)
        assertEquals(Item("f2", null), items[2].body)
        assertEquals(listOf("a", "b"), items[2].headers.values("Link"))
    }

    @Test fun voidItemsAndRawAnswersTakeAnyBody() {
        // With Void as the body type, the body is dropped even though it is present, while the
        // headers are still read.
        val heads = parse("""[{"status": 200, "headers": {"X-Garvira-Count": "7"}, "body": {"x": 1}}]""", Void::class.java)
        assertNull(heads[0].body)
        assertEquals("7", heads[0].headers.get("X-Garvira-Count"))
        // RawResponse keeps the body's JSON as it is; printing it gives the compact form.
        val raw = parse("""[{"status": 200, "headers": {}, "body": [1, 2]}]""", RawResponse::class.java)
        assertEquals("[1,2]", raw[0].body!!.json.toString())
    }

    @Test fun batchCallsAreSentWithAPath() {
        // The relativeUrl argument is written under the key "path".
        assertEquals("""[{"method":"GET","path":"/forms/f1"},{"method":"HEAD","path":"/activities/a/comments"}]""",
            gson.toJson(listOf(Batch("GET", "/forms/f1"), Batch(method = "HEAD", relativeUrl = "/activities/a/comments"))))
    }
}
