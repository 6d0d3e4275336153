/*
 * Turns failure records into the owner's notice lines in a fixed order: at most one gap sentence
 * for the day, at most one for the month, then one line per record of type file, in list order.
 */
package com.cyvatra.orapronobis.wallpaper

/**
 * The owner-facing sentences for the latest failure records, worded in one place.
 */
object WallpaperNotices {

  /** Gap sentences for the day and the month first, then one line per image that was not filed. */
  fun lines(records: List<FailureRecord>, today: String, month: String): List<String> {
    val out = mutableListOf<String>()
    dayGap(records)?.let { out.add(it) }
    monthGap(records)?.let { out.add(it) }
    records.filter { it.type == "file" }.forEach { r ->
      out.add("""Image not filed: ${r.name} — ${r.cause}. The app keeps retrying at the next check.""")
    }
    return out
  }

  // A gap in a single variant names that variant; a gap in two or more gives the bare sentence.
  private fun dayGap(records: List<FailureRecord>): String? {
    val variants = distinctVariants(records, "day")
    // No gap record for the scope means no sentence at all.
    if (variants.isEmpty()) return null
    val sentence = "No saint image for today stands in the library yet."
    // For example, day gaps for phone, phone and watch give two distinct variants and the bare
    // sentence, while gaps only for phone give the sentence followed by "(phone)".
    return if (variants.size >= 2) sentence else """$sentence (${variants.first()})"""
  }

  private fun monthGap(records: List<FailureRecord>): String? {
    val variants = distinctVariants(records, "month")
    if (variants.isEmpty()) return null
    val sentence = "No monthly devotion for this month stands in the library yet."
    return if (variants.size >= 2) sentence else """$sentence (${variants.first()})"""
  }

  // The distinct variants of the gap records for one scope.
  private fun distinctVariants(records: List<FailureRecord>, scope: String) =
    records.filter { it.type == "gap" && it.scope == scope }
      .map { it.variant }
      .distinct()
}
