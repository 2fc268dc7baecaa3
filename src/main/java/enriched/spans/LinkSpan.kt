package enriched.spans

/**
 * Marks linked text in the editor.
 */
class LinkSpan(val url: String)
