package enriched.spans

/**
 * The editor's span kinds by name, grouped as the selection manager checks them. Links and
 * mentions, updated as the selection moves, are the only kinds held here.
 */
object SpanRegistry {
  class SpanKind(val spanClass: Class<*>)

  private val updatable = linkedMapOf(
    "link" to SpanKind(LinkSpan::class.java),
    "mention" to SpanKind(MentionSpan::class.java)
  )

  fun inlineSpans(): Map<String, SpanKind> = emptyMap()

  fun blockSpans(): Map<String, SpanKind> = emptyMap()

  fun multilineSpans(): Map<String, SpanKind> = emptyMap()

  fun updatableSpans(): Map<String, SpanKind> = updatable
}
