package com.velvefen.passbase_sdk.router

class MappedSteps {
    /**
     * Starts empty; assigning replaces the whole map rather than merging. Insertion order is the
     * order of the flow.
     */
    var apiStep: MutableMap<String, List<String>> = mutableMapOf()
}
