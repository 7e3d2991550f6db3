/*
 * Talks to the visual testing service over HTTP, at a path built from the application's name and
 * the reference: GET fetches the reference image and POST uploads a PNG. Both go through request,
 * which maps 200 to the body and 404 to null. Any other code, or an I/O failure, becomes a
 * VisualTestingServiceException.
 */
package com.genexus.android.uitesting.visual

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.genexus.android.core.base.metadata.GenexusApplication

import org.json.JSONException
import org.json.JSONObject

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Reaches the application's visual testing service for the images of a reference.
 */
class NetworkOperations(private val application: GenexusApplication, private val reference: String) {

    /**
     * The reference image, or null when the service has none.
     */
    fun getResource(context: Context): Bitmap? {
        // A 404 gives null, and a body that is not an image also ends as null, returned by
        // decodeByteArray.
        val image = request("GET", null) ?: return null
        return BitmapFactory.decodeByteArray(image, 0, image.size)
    }

    /**
     * Uploads the image. It becomes the reference when there is none; else the answer carries the
     * id of the difference that the service keeps.
     */
    fun setResource(file: File): SetResourceServiceResponse {
        // Here a 404 is a failure, not an empty result.
        val answer = request("POST", file.readBytes())
            ?: throw VisualTestingServiceException("Upload of '$reference' not accepted")
        return try {
            // optString does not throw when the key is missing, so only a body that is not a JSON
            // object reaches the catch.
            SetResourceServiceResponse(JSONObject(String(answer)).optString("resourceDifferenceId"))
        } catch (e: JSONException) {
            throw VisualTestingServiceException("Invalid answer to the upload of '$reference'", e)
        }
    }

    /**
     * The answer's body, or null when the service answers not found.
     */
    private fun request(method: String, body: ByteArray?): ByteArray? {
        // Both names are URL-encoded as UTF-8 before being joined to the server address.
        val url = URL(application.visualTestingServer + "/apps/" + URLEncoder.encode(application.name, "UTF-8") +
                "/resources/" + URLEncoder.encode(reference, "UTF-8"))
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "image/png")
                // Writing the body sends the request, so this must happen before responseCode is
                // read.
                connection.outputStream.use { it.write(body) }
            }
            // Only 200 and 404 are expected answers.
            return when (val code = connection.responseCode) {
                HttpURLConnection.HTTP_OK -> connection.inputStream.use { it.readBytes() }
                HttpURLConnection.HTTP_NOT_FOUND -> null
                else -> throw VisualTestingServiceException("$method $url answered $code")
            }
        } catch (e: IOException) {
            // Only I/O failures are wrapped here. The exception thrown for an unexpected code is
            // not an IOException, so it passes through unchanged.
            throw VisualTestingServiceException("$method $url failed", e)
        } finally {
            // Disconnect runs on every path, including errors.
            connection.disconnect()
        }
    }
}
