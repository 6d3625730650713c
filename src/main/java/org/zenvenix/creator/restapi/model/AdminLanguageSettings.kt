/*
 * Holds the admin's default language block under the JSON key default.
 */
package org.zenvenix.creator.restapi.model

class AdminLanguageSettings {
    var default: AdminDefaultLanguage? = null
}
