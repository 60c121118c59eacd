/*
 * Mutable record of one artwork's artist, subtitle, description and image identifier text.
 */
package com.galneto.healthcare.toegangscode.model

class Art {
    var artist_name: String = ""
    var subtitle: String = ""
    var description: String = ""
    var image_identifier: String = ""
}
