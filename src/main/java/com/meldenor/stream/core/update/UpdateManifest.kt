package com.meldenor.stream.core.update

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * The update server's description of the latest build. [buildEpoch] (seconds) tells apart two
 * builds that share a version code; a manifest without it gives 0.
 */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val buildEpoch: Long = 0L,
)

/**
 * Fetches and parses the manifest JSON `{versionCode, versionName, apkUrl, buildEpoch}` on IO.
 * Throws an [IOException] with a message for the user when the URL is not HTTPS, the server
 * can't be reached or answers with an error, or the manifest is malformed.
 */
suspend fun fetchUpdateManifest(client: OkHttpClient, url: String): UpdateManifest =
    withContext(Dispatchers.IO) {
        if (!url.startsWith("https://")) throw IOException("Refusing a non-HTTPS update manifest.")
        val request = Request.Builder().url(url).header("Accept", "application/json").build()
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw IOException("Couldn't reach the update server.", e)
        }
        val body = response.use {
            if (!it.isSuccessful) throw IOException("Update check failed (HTTP ${it.code}).")
            it.body.string()
        }
        try {
            val json = JSONObject(body)
            UpdateManifest(
                versionCode = json.getInt("versionCode"),
                versionName = json.optString("versionName", ""),
                apkUrl = json.getString("apkUrl"),
                buildEpoch = json.optLong("buildEpoch", 0L),
            )
        } catch (e: JSONException) {
            throw IOException("The update manifest is malformed.", e)
        }
    }
