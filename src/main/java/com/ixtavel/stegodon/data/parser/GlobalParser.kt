/*
 * Turns JSON response strings into domain entities with Gson. Each function builds a fresh default
 * Gson, so no custom adapters or naming policies are registered. List parsers pass a TypeToken so
 * Gson knows the element type despite erasure. Single-object parsers pass the class directly.
 * Malformed JSON makes Gson throw JsonSyntaxException, which is not caught here.
 */
package com.ixtavel.stegodon.data.parser

import com.ixtavel.stegodon.domain.entity.Account
import com.ixtavel.stegodon.domain.entity.HashTag
import com.ixtavel.stegodon.domain.entity.Media
import com.ixtavel.stegodon.domain.entity.Notification
import com.ixtavel.stegodon.domain.entity.Relationship
import com.ixtavel.stegodon.domain.entity.Status
import com.ixtavel.stegodon.domain.entity.StatusContext
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

object GlobalParser {

    fun statusesParseJSON(json: String): ArrayList<Status> {
        // The anonymous TypeToken subclass keeps List<Status> at runtime. A raw List would give
        // map elements instead of Status objects.
        val collectionStatusType = object : TypeToken<List<Status>>() {}.type
        val builder = GsonBuilder()
        // Gson builds an ArrayList for a List type, which matches the declared ArrayList return
        // type.
        return builder.create().fromJson(json, collectionStatusType)
    }

    fun notificationParseJSON(json: String): ArrayList<Notification> {
        val collectionNotificationType = object : TypeToken<List<Notification>>() {}.type
        val builder = GsonBuilder()
        return builder.create().fromJson(json, collectionNotificationType)
    }

    fun statusContextParseJSON(json: String): StatusContext {
        val builder = GsonBuilder()
        return builder.create().fromJson(json, StatusContext::class.java)
    }

    /**
     * Expects a single JSON object, not an array. Use accountsParseJSON for arrays.
     */
    fun accountParseJSON(json: String?): Account {
        val builder = GsonBuilder()
        return builder.create().fromJson(json, Account::class.java)
    }

    fun accountsParseJSON(json: String): ArrayList<Account> {
        val collectionAccountType = object : TypeToken<List<Account>>() {}.type
        val builder = GsonBuilder()
        return builder.create().fromJson(json, collectionAccountType)
    }

    fun hashtagsParseJSON(json: String): ArrayList<HashTag> {
        val collectionHashTagType = object : TypeToken<List<HashTag>>() {}.type
        val builder = GsonBuilder()
        return builder.create().fromJson(json, collectionHashTagType)
    }

    /**
     * Expects a JSON array of relationship objects. relationshipParseJSON below handles one
     * object.
     */
    fun relationshipsParseJSON(json: String): ArrayList<Relationship> {
        val collectionRelationshipType = object : TypeToken<List<Relationship>>() {}.type
        val builder = GsonBuilder()
        return builder.create().fromJson(json, collectionRelationshipType)
    }

    fun relationshipParseJSON(json: String): Relationship {
        val builder = GsonBuilder()
        return builder.create().fromJson(json, Relationship::class.java)
    }

    /**
     * Declared nullable because Gson returns null for empty input, so callers must check the
     * result.
     */
    fun mediaParseJSON(json: String): Media? {
        val builder = GsonBuilder()
        return builder.create().fromJson(json, Media::class.java)
    }
}
