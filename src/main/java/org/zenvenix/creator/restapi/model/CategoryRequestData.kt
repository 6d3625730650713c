/*
 * Request for a page of categories under one application and one parent.
 */
package org.zenvenix.creator.restapi.model

data class CategoryRequestData(var applicationId: Int, var parentId: Int, var isPublish: String, var limit: Int, var offset: Int, var type: String)
