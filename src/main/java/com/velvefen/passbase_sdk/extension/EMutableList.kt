package com.velvefen.passbase_sdk.extension

import okhttp3.RequestBody

//  Auxiliary data structure for multipart mission from passbase api
typealias Multipart = Triple<String, String, RequestBody?>

fun MutableList<Multipart>.add(name: String, value: String, body: RequestBody? = null ) {
    add(Multipart(name,value,body))
}

/**
 * Matches only when all three values are equal, including body.
 */
fun List<Multipart>.contains(name: String, value: String, body: RequestBody?= null ) =
    contains(Multipart(name,value,body))
