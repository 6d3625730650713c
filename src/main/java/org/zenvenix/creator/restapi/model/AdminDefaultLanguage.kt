/*
 * Default language and voice inside the admin language settings.
 */
package org.zenvenix.creator.restapi.model

class AdminDefaultLanguage {
    var language: String? = null
    var voice: String? = null
}
