/*
 * The single mutable, package-wide APIData instance, which clearData resets.
 */
package com.velvefen.passbase_sdk.view.upload_screen

var apiData = APIData()
