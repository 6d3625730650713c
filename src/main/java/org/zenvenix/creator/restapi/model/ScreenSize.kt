/*
 * Height and width of the screen reported with each analytics event.
 */
package org.zenvenix.creator.restapi.model

class ScreenSize {
    var height: Int = 0
    var width: Int = 0
}
