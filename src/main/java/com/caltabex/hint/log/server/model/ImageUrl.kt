/*
 * Image URL with a size label, both nullable.
 */
package com.caltabex.hint.log.server.model

class ImageUrl(val url: String?, val size: String?)
