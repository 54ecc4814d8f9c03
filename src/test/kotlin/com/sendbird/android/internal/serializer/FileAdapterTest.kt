/*
 * Checks that the shared gson writes a File as an object holding its path and reads it back, and
 * that a bare string or an object without path reads as null.
 */
package com.sendbird.android.internal.serializer

import com.google.gson.JsonParser
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FileAdapterTest {
    @Test
    fun fileGoesToPathObjectAndBack() {
        val json = gson.toJsonTree(File("dir/photo.png"))
        assertEquals("""{"path":"dir/photo.png"}""", json.toString())
        assertEquals(File("dir/photo.png"), json.getAs<File>())
    }

    @Test
    fun jsonWithoutPathObjectGivesNull() {
        assertNull(JsonParser.parseString("\"dir/photo.png\"").getAs<File>())
        assertNull(JsonParser.parseString("""{"name":"photo.png"}""").getAs<File>())
    }
}
