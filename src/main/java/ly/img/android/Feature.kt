package ly.img.android

/**
 * The editor tools a product can offer.
 */
enum class Feature {
  TRIM,
  TRANSFORM,
  FILTER,
  ADJUSTMENTS,
  FOCUS,
  STICKER,
  TEXT,
  TEXT_DESIGN,
  OVERLAY,
  FRAME,
  BRUSH
}
