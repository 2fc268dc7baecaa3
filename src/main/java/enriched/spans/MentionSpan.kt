package enriched.spans

/**
 * Marks a mention in the editor: the indicator that started it (e.g. "@") and its attributes.
 */
class MentionSpan(val indicator: String, val attributes: Map<String, String>)
