/*
 * Step-save answer carrying only the common ApiResponse fields.
 */
package org.zenvenix.creator.restapi.model

class StepPostApiResponse : ApiResponse()
