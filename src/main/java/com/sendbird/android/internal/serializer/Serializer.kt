/*
 * One shared Gson that reads and writes File through FileAdapter; getAs reads any JSON element as
 * the reified type T with it.
 */
package com.sendbird.android.internal.serializer

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import java.io.File

/** The SDK's own Gson instance. */
internal val gson: Gson = GsonBuilder().registerTypeAdapter(File::class.java, FileAdapter()).create()

internal inline fun <reified T> JsonElement.getAs(): T = gson.fromJson(this, T::class.java)
