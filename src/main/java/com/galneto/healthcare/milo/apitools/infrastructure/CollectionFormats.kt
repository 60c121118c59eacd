/*
 * Wraps a string list whose toString yields one delimited value; CSVParams holds the list and each
 * subclass only swaps the separator, so listOf("a", "b") prints "a,b" in CSVParams and "a|b" in
 * PIPESParams.
 */
package com.galneto.healthcare.milo.apitools.infrastructure

class CollectionFormats {
    open class CSVParams(var params: List<String>) {
        constructor(vararg params: String) : this(params.toList())

        override fun toString(): String = params.joinToString(",")
    }

    /**
     * No arguments select the vararg constructor, so params starts empty until it is reassigned.
     */
    class SPACEParams : SSVParams()

    open class SSVParams(params: List<String>) : CSVParams(params) {
        constructor(vararg params: String) : this(params.toList())

        override fun toString(): String = params.joinToString(" ")
    }

    class TSVParams(params: List<String>) : CSVParams(params) {
        constructor(vararg params: String) : this(params.toList())

        override fun toString(): String = params.joinToString("\t")

    }
    class PIPESParams(params: List<String>) : CSVParams(params) {
        constructor(vararg params: String) : this(params.toList())

        override fun toString(): String = params.joinToString("|")
    }
}
