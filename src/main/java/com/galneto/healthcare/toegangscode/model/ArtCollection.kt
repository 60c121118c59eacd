/*
 * Holds a list of Art entries, empty until one is assigned.
 */
package com.galneto.healthcare.toegangscode.model

class ArtCollection {
    var art: List<Art> = listOf()
}
