package com.velvefen.passbase_sdk.extension

import okhttp3.RequestBody

//  Auxiliary data structure for multipart mission from passbase api
typealias Multipart = Triple<String, String, RequestBody?>

fun MutableList<Multipart>.add(s1: String, s2: String, r3: RequestBody? = null ) {
    add(Multipart(s1,s2,r3))
}

/**
 * Matches only when all three values are equal, including r3.
 */
fun List<Multipart>.contains(s1: String, s2: String, r3: RequestBody?= null ) =
    contains(Multipart(s1,s2,r3))
