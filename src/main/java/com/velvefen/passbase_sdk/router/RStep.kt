package com.velvefen.passbase_sdk.router

class RStep {
    /**
     * Starts empty; assigning replaces the whole map rather than merging.
     */
    var apiStep: Map<String, List<String>> = mutableMapOf()
}
