/*
 * Turns JSON text from the server into entity objects with Gson. Each function builds a fresh
 * default Gson and deserializes the whole string in one call. Functions returning lists pass a
 * TypeToken type so the element class survives type erasure, while functions returning single
 * objects pass the class directly. Malformed JSON makes Gson throw JsonSyntaxException, which none
 * of these functions catch.
 */
package com.ixtavel.stegodon.Parser

import com.ixtavel.stegodon.entity.Account
import com.ixtavel.stegodon.entity.Media
import com.ixtavel.stegodon.entity.Notification
import com.ixtavel.stegodon.entity.Relationship
import com.ixtavel.stegodon.entity.Status
import com.ixtavel.stegodon.entity.StatusContext
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

/**
 * Parses JSON into objects.
 */
object GlobalParser {

    fun statusesParseJSON(json: String): ArrayList<Status> {
        // The anonymous TypeToken subclass records List<Status> as a full generic type. Gson fills
        // a List type with an ArrayList, which is what the declared ArrayList return type depends
        // on; the same pattern repeats in the other list parsers.
        val collectionStatusType1 = object : TypeToken<List<Status>>() {

        }.type

        val gson = GsonBuilder().create()
        return gson.fromJson(json, collectionStatusType1)
    }

    fun notificationParseJSON(json: String): ArrayList<Notification> {

        val collectionNotificationType1 = object : TypeToken<List<Notification>>() {

        }.type

        val gson = GsonBuilder().create()
        return gson.fromJson(json, collectionNotificationType1)
    }

    fun statusContextParseJSON(json: String): StatusContext {
        val gson = GsonBuilder().create()
        return gson.fromJson(json, StatusContext::class.java)
    }

    fun AccountParseJSON(json: String): Account {
        val gson = GsonBuilder().create()
        return gson.fromJson(json, Account::class.java)
    }

    /**
     * Unlike the other list parsers, the return type is declared nullable, so callers such as the
     * block list screen must check for null before using the result.
     */
    fun accountsParseJSON(json: String): ArrayList<Account>? {
        val collectionAccountType1 = object : TypeToken<List<Account>>() {}.type

        val gson = GsonBuilder().create()
        return gson.fromJson(json, collectionAccountType1)
    }

    fun hashtagsParseJSON(json: String): ArrayList<String> {
        val gson = GsonBuilder().create()
        val collectionStringType1 = object : TypeToken<List<String>>() {}.type
        return gson.fromJson(json, collectionStringType1)
    }

    fun relationshipsParseJSON(json: String): ArrayList<Relationship> {
        val collectionRelationshipType1 = object : TypeToken<List<Relationship>>() {}.type
        val gson = GsonBuilder().create()
        return gson.fromJson(json, collectionRelationshipType1)
    }

    fun relationshipParseJSON(json: String): Relationship {
        val gson = GsonBuilder().create()
        return gson.fromJson(json, Relationship::class.java)
    }

    fun mediaParseJSON(json: String): Media? {
        val gson = GsonBuilder().create()
        return gson.fromJson(json, Media::class.java)
    }

}
