/*
 * Language and voice chosen for a tour.
 */
package org.zenvenix.creator.restapi.model.tourSettings

class LanguageSettings {
    var language: String? = null
    var voice: String? = null
}
