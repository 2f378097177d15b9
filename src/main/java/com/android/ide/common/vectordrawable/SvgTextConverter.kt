package com.android.ide.common.vectordrawable

import java.awt.Font
import java.awt.Shape
import java.awt.font.FontRenderContext
import java.awt.font.TextAttribute
import java.awt.font.TextLayout
import java.awt.geom.AffineTransform
import java.awt.geom.Path2D
import java.awt.geom.PathIterator
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.roundToInt
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Converts an SVG `<text>` element into an equivalent representation composed of
 * `<path>` elements which represent glyph outlines.
 *
 * Properties that cannot be represented, such as text decorations, word spacing, vertical
 * writing modes, right-to-left direction, font variants, font stretching, baseline shifts,
 * glyph rotation and `textLength`, are reported as warnings.
 *
 * The following properties are taken into account:
 * * font-family
 * * font-weight
 * * font-style
 * * font-size
 * * letter-spacing
 * * text-anchor
 * * dominant-baseline
 * * alignment-baseline
 */
class SvgTextConverter
private constructor(
  private val svgTree: SvgTree,
  private val textElement: Element,
  private val parentGroup: SvgGroupNode,
  private val group: SvgGroupNode
) {
  /** Subsection of the text that can be represented by a single SVG `<path>` element. */
  private class Run(val element: Element, val node: SvgLeafNode, var text: String) {
    /** Whether this run starts a new chunk (i.e., was assigned an `x` or `y` position). */
    var startsChunk = false

    /** Absolute position of the run's drawing origin, or NaN if not set. */
    var absoluteX = Double.NaN
    var absoluteY = Double.NaN

    /** Relative offset for the origin if it was derived from `dx` or `dy` attributes. */
    var dx = 0.0
    var dy = 0.0

    /** The outline of the glyphs in this run in units scaled to 1000 px font size. */
    var outline: Shape? = null

    /** Scale factor to normalize outline to the actual font size. */
    var scale = 0.0

    /** Advance of the run in px (accounting for letter spacing). */
    var advance = 0.0

    /** Baseline shift in px between alphabetic and the actual baseline used by the run. */
    var baselineShift = 0.0
  }

  companion object {
    /**
     * Creates a group node for the text element, adds it to [parentGroup] and registers the
     * converter with the tree for later conversion.
     */
    @JvmStatic
    fun extract(
      svgTree: SvgTree,
      textElement: Element,
      parentGroup: SvgGroupNode,
      name: String
    ): SvgGroupNode {
      val group = SvgGroupNode(svgTree, textElement, name)
      parentGroup.addChild(group)

      // Conversion is deferred; the tree processes the pending text later.
      SvgTextConverter(svgTree, textElement, parentGroup, group).run {
        // Runs must be extracted before registration, because convert() iterates over them later.
        extractRuns(textElement)
        svgTree.addPendingText(this)
      }

      return group
    }
  }

  /** Finds all text runs inside the text element and creates a corresponding leaf node for each. */
  private fun extractRuns(element: Element) {
    val children = element.childNodes

    for (i in 0 until children.length) {
      val node = children.item(i)
      val nodeType = node.nodeType

      if (nodeType == Node.TEXT_NODE || nodeType == Node.CDATA_SECTION_NODE) {
        val text = node.nodeValue
        if (!text.isNullOrEmpty()) {
          addRun(element, text)
        }
      } else if (nodeType == Node.ELEMENT_NODE) {
        val child = node as Element
        val tagName = child.tagName

        if (tagName == "tspan") {
          extractRuns(child)
        } else if (tagName !in NON_RENDERED_ELEMENTS) {
          svgTree.logError("<$tagName> is not supported", child)
        }
      }
    }
  }

  private fun addRun(element: Element, text: String) {
    // Run nodes are named "text0", "text1" and so on, in document order.
    val node = SvgLeafNode(svgTree, element, "text" + runs.size)
    node.mLocalTransform = AffineTransform()

    group.addChild(node)
    runs.add(Run(element, node, text))
  }

  /** Transfers attribute-based presentation properties to the leaf node of a run. */
  private fun applyPresentationProperties(run: Run) {
    for (propertyName in Svg2Vector.presentationMap.keys) {
      val value = when (propertyName) {
        // "opacity" is not inherited, its effect is applied to child elements individually.
        "opacity" -> getCombinedOpacity(run.element)
        else -> null
      } ?: run {
        // Find the closest (possibly inherited or from style class) property value.
        var value: String? = null

        for (element in run.element.selfAndAncestors()) {
          // Values are not inherited through a defs element.
          if (element.tagName == "defs") {
            break
          }

          val declaredValue = element.getDeclaredProperty(propertyName)
          // "inherit" is skipped so that the lookup continues with the parent.
          if (declaredValue != null && declaredValue != "inherit") {
            value = declaredValue
            break
          }
        }

        value
      } ?: continue

      run.node.fillPresentationAttributes(propertyName, value)
    }
  }

  /**
   * Computes the combined effective opacity of a text element, potentially composed of multiple
   * elements with individual opacity multiplied into a single value.
   */
  private fun getCombinedOpacity(element: Element): String? {
    // NaN means no opacity was found yet, which keeps "not set" apart from an explicit 1.0.
    var combined = Double.NaN

    for (ancestor in element.selfAndAncestors()) {
      val value = ancestor.getDeclaredProperty("opacity")?.parseOpacity() ?: Double.NaN
      if (!value.isNaN()) {
        // Opacities multiply along the chain. For example, 0.5 on a tspan and 0.5 on the text give
        // 0.25.
        combined = if (combined.isNaN()) value else combined * value
      }
      // The walk stops at the text element, so opacity from elements above it is not multiplied in
      // here.
      if (ancestor == textElement) {
        break
      }
    }

    // Null means no opacity was declared, so the caller falls back to the normal property lookup.
    return if (combined.isNaN()) null else combined.toString()
  }

  /** Text runs to be added to the group leaf nodes. */
  private val runs = mutableListOf<Run>()

  /** Elements whose positioning attributes have already been applied to a run. */
  private val positionedElements: MutableSet<Element> = Collections.newSetFromMap(IdentityHashMap())

  fun convert() {
    (textElement.getDeclaredProperty("clip-path") ?: textElement.getDeclaredProperty("mask"))?.let { clipPaths ->
      svgTree.addClipPathAffectedNode(group, parentGroup, clipPaths)
    }

    normalizeWhitespace()

    // Process all runs first to gather layout information for positioning.
    for (run in runs) {
      applyPresentationProperties(run)
      layoutRun(run)
    }

    // Assign positions to sub-paths describing the glyphs of the runs.
    var x = 0.0
    var y = 0.0
    var anchorShift = 0.0

    for ((i, run) in runs.withIndex()) {
      // Position is updated with start of each chunk, apply text anchor to entire chunk.
      if (i == 0 || run.startsChunk) {
        // Every run of a chunk uses the anchor shift computed from the chunk's first run, so the
        // whole chunk moves as one unit.
        anchorShift = getAnchorShift(i)
      }

      // Without an absolute position the pen keeps its current place, and dx and dy are then added
      // on top of it.
      x = if (run.absoluteX.isNaN()) x else run.absoluteX
      y = if (run.absoluteY.isNaN()) y else run.absoluteY
      x += run.dx
      y += run.dy

      run.outline?.let { outline -> // Null if there is no renderable text.
        if (run.text.isNotBlank()) { // Blank text produces no path.
          val transform =
            AffineTransform(
              run.scale,
              0.0,
              0.0,
              run.scale,
              x + anchorShift,
              y + run.baselineShift
            )
          val transformed = transform.createTransformedShape(outline)

          // Generate the path data if the text is in range, or produce an error otherwise.
          val pathData = if (transformed.isRepresentable()) transformed.toPathData() else ""

          if (pathData.isEmpty()) {
            // Empty path data from a shape that still has segments means the coordinates could not
            // be represented. A shape with no segments, such as the outline of only spaces, is
            // skipped without an error.
            if (!transformed.getPathIterator(null).isDone) {
              svgTree.logError("Text position or size is out of range", run.element)
            }
          } else {
            run.node.setPathData(pathData)
            svgTree.setHasLeafNode(true)
          }
        }
      }

      // Advance the position so that the next run is drawn at the correct location.
      x += run.advance
    }
  }

  /** Determines the amount to shift a chunk if it needs be horizontally anchored to a position. */
  private fun getAnchorShift(firstRunOfChunk: Int): Double {
    val firstRun = runs[firstRunOfChunk]
    val anchor = firstRun.element.getInheritedProperty("text-anchor")

    if (anchor != "middle" && anchor != "end") {
      return 0.0
    }

    // Add up advances of all runs to get the length of the chunk.
    var length = firstRun.advance

    for (i in firstRunOfChunk + 1 until runs.size) {
      val run = runs[i]
      if (run.startsChunk) {
        break
      }
      // The first run's dx is applied to the origin before the shift, so only the dx of the
      // following runs counts toward the chunk length.
      length += run.dx + run.advance
    }

    // For a chunk 100 px long, "middle" shifts by -50 and "end" shifts by -100.
    return if (anchor == "middle") -length / 2 else -length
  }

  /** Normalizes whitespace within runs and adjacent runs based on collapsing rules. */
  private fun normalizeWhitespace() {
    // No space is kept at the beginning of the first run.
    var previousIsSpace = true
    // previousIsSpace starts as true so that leading spaces of the first displayed run are
    // dropped.
    var trailingSpace: Run? = null

    for (run in runs) {
      if (!run.element.isDisplayed()) {
        // A hidden run is emptied and leaves the whitespace state unchanged, so spaces on either
        // side of it still collapse together.
        run.text = ""
        continue
      }

      // Preserved text keeps all of its spaces and only turns tabs and line breaks into spaces. A
      // non-empty preserved run also prevents trailing-space removal in the runs before it.
      if (run.element.getInheritedProperty("xml:space") == "preserve") {
        run.text = run.text.replace(LINE_BREAK_OR_TAB, " ")

        if (run.text.isNotEmpty()) {
          previousIsSpace = false
          trailingSpace = null
        }
        continue
      }

      val buf = StringBuilder(run.text.length)

      for (c1 in run.text) {
        val c2 = if (c1 == '\n' || c1 == '\r' || c1 == '\t') ' ' else c1 // Line break to space.

        if (c2 == ' ') {
          if (previousIsSpace) {
            continue // Remove consecutive spaces, including after a line break.
          }
          previousIsSpace = true
        } else {
          previousIsSpace = false
        }

        buf.append(c2)
      }

      run.text = buf.toString()

      if (run.text.isNotEmpty()) {
        // Only the last non-empty run decides the trailing space. A later run without a trailing
        // space clears the earlier candidate.
        trailingSpace = if (previousIsSpace) run else null
      }
    }

    // Trailing space after collapsing is removed.
    trailingSpace?.let { run -> run.text = run.text.dropLast(1) }
  }

  /** Creates sub-path data for the drawn outline of the text in the run. */
  private fun layoutRun(run: Run) {
    if (run.text.isEmpty()) {
      return
    }

    val viewportWidth = svgTree.viewportWidth
    val viewportHeight = svgTree.viewportHeight

    // Collect the elements from the run up to the text element, to process the outermost first.
    val hierarchy = mutableListOf<Element>()

    for (element in run.element.selfAndAncestors()) {
      hierarchy.add(element)
      if (element == textElement) {
        break
      }
    }

    // Ancestors are visited outermost first, so a value set on an inner element overrides one from
    // an outer element for the same run.
    for (element in hierarchy.asReversed()) {
      // The positioning attributes of an element apply only to the first run it contains.
      if (!positionedElements.add(element)) {
        // The set compares elements by identity and persists across runs. An element's x, y, dx
        // and dy therefore position only the first run inside it, and later runs simply continue
        // from the previous advance.
        continue
      }

      // These use the fontSize calculated at each level as they may reference font-relative units.
      val fontSize = element.getFontSize()

      val x = element.getCoordinate("x", fontSize, viewportWidth)
      val y = element.getCoordinate("y", fontSize, viewportHeight)
      val dx = element.getCoordinate("dx", fontSize, viewportWidth)
      val dy = element.getCoordinate("dy", fontSize, viewportHeight)

      if (!x.isNaN()) {
        run.absoluteX = x
        run.startsChunk = true
      }
      if (!y.isNaN()) {
        run.absoluteY = y
        run.startsChunk = true
      }
      if (!dx.isNaN()) {
        run.dx = dx
      }
      if (!dy.isNaN()) {
        run.dy = dy
      }

      if (element.hasAttribute("rotate")) {
        svgTree.logWarning("Rotation of individual glyphs is not supported", element)
      }

      element.reportUnsupportedProperties()
    }

    // Nothing is drawn for a non-positive font size.
    val fontSize = run.element.getFontSize().takeIf { it > 0.0 } ?: return

    // A non-positive size returns before this point, which leaves outline null and advance 0; the
    // run then draws nothing and does not move the pen.
    val fonts = run.element.getFonts(fontSize)
    val outline = Path2D.Double()
    var advance = 0.0

    // Text processing requires using multiple fonts in certain cases.
    for ((text, font) in run.text.splitByFont(fonts, run.element)) {
      val layout = TextLayout(text, font, FONT_RENDER_CONTEXT)
      // Each segment is translated by the advance so far, so segments in different fonts follow
      // each other on one line.
      outline.append(layout.getOutline(AffineTransform.getTranslateInstance(advance, 0.0)), false)

      advance += layout.advance
    }

    // Outlines are laid out at 1000 px and scaled down here. For a 24 px font the scale is 0.024,
    // so a layout advance of 5000 becomes 120 px.
    run.scale = fontSize / LAYOUT_FONT_SIZE
    run.outline = outline
    run.advance = advance * run.scale
    // The baseline shift comes from the first font only, even when later segments use fallback
    // fonts. Its metrics are at layout size, so it is scaled like the outline.
    run.baselineShift = (run.element.getBaselineShift(fonts[0]) * run.scale)
  }

  /**
   * Returns a list of pairs representing the split of the input and the font to use for the
   * respective sub-strings. Characters with no glyph in any of the fonts use the first font,
   * and characters extending a cluster keep the font of the preceding character.
   */
  private fun String.splitByFont(fonts: List<Font>, element: Element): List<Pair<String, Font>> {
    val result = mutableListOf<Pair<String, Font>>()
    val missingCharacters = mutableSetOf<Int>()
    var font: Font? = null
    var splitStart = 0

    var i = 0
    while (i < length) {
      val c = Character.codePointAt(this, i)
      val codePointFont =
        if (font == null || !c.isClusterExtender()) {
          // A character that no font can display uses the first font. Control characters are not
          // reported as missing.
          fonts.firstOrNull { it.canDisplay(c) } ?: fonts[0].also {
            if (!Character.isISOControl(c)) {
              missingCharacters.add(c)
            }
          }
        } else {
          // Keep the previous font if the character extends its neighbor's cluster.
          font
        }

      // The fonts come from one distinct list, so an identity check is enough to detect a change
      // of font.
      if (codePointFont !== font) {
        font?.let { result.add(substring(splitStart, i) to it) }
        font = codePointFont
        splitStart = i
      }

      // Supplementary characters take two chars, so the index advances by the code point's length.
      i += Character.charCount(c)
    }

    // Add the last segment of the string.
    font?.let { result.add(substring(splitStart) to it) }

    if (missingCharacters.isNotEmpty()) {
      // Code points are formatted as, for example, "U+00E9".
      val characters = missingCharacters.joinToString { String.format("U+%04X", it) }
      // Each distinct set of missing characters is reported only once per converter.
      if (reportedMissingCharacters.add(characters)) {
        svgTree.logWarning("No font is available for the following characters: $characters", element)
      }
    }

    return result
  }

  /** Font size at which the text is laid out before scaling to the actual font size. */
  private val LAYOUT_FONT_SIZE = 1000F
  // Fractional metrics keep advances from being rounded to whole units before scaling.
  private val FONT_RENDER_CONTEXT = FontRenderContext(null, true, true)

  /** Logs warnings for properties that are currently not supported but can be used. */
  private fun Element.reportUnsupportedProperties() {
    fun String.reportUnsupportedProperty(propertyName: String, isSupported: (String) -> Boolean) {
      if (!isSupported(this)) {
        svgTree.logWarning("\"$propertyName: $this\" is not supported", this@reportUnsupportedProperties)
      }
    }

    // These can be set on the text element and are inherited from it.
    reportUnsupportedPropertiesInherited("text-decoration")?.reportUnsupportedProperty("text-decoration") { it == "none" }
    reportUnsupportedPropertiesInherited("word-spacing")?.reportUnsupportedProperty("word-spacing") { it == "normal" || it.isZeroLength() }
    reportUnsupportedPropertiesInherited("writing-mode")?.reportUnsupportedProperty("writing-mode") { it in SUPPORTED_WRITING_MODES }
    reportUnsupportedPropertiesInherited("direction")?.reportUnsupportedProperty("direction") { it == "ltr" }
    reportUnsupportedPropertiesInherited("font-variant")?.reportUnsupportedProperty("font-variant") { it == "normal" }
    reportUnsupportedPropertiesInherited("font-stretch")?.reportUnsupportedProperty("font-stretch") { it == "normal" || it == "100%" }

    // Always reported on the element that specifies the property.
    reportUnsupportedPropertiesDeclared("baseline-shift")?.reportUnsupportedProperty("baseline-shift") { it == "baseline" || it.isZeroLength() }

    if (hasAttribute("textLength")) {
      svgTree.logWarning("\"textLength\" attribute is not supported", this)
    }
  }

  /**
   * Reads the value of an `x`, `y`, `dx`, or `dy` attribute. If the value contains multiple
   * values, only the first one is used and a warning is logged.
   */
  private fun Element.getCoordinate(
    attributeName: String,
    fontSize: Double,
    percentageBase: Double
  ): Double {
    val attribute = getAttribute(attributeName).trim()
    // Commas and whitespace both separate values, so "10, 20" has two values and triggers the
    // warning.
    val values = attribute.split(LIST_SEPARATOR).filter { it.isNotEmpty() }

    if (values.isEmpty()) {
      return Double.NaN
    }
    if (values.size > 1) {
      svgTree.logWarning(
        "Positioning of individual glyphs is not supported, only the first value of the " +
          "\"$attributeName\" attribute is used",
        this
      )
    }

    return try {
      parseLength(values[0], fontSize, percentageBase)
    } catch (e: NumberFormatException) {
      svgTree.logError("Invalid attribute value: $attributeName=\"$attribute\"", this)
      Double.NaN
    }
  }

  /**
   * Shifts the baseline used as the origin of the font outline from the "alphabetic" baseline used
   * by default to the one specified by the `dominant-baseline` or `alignment-baseline` property.
   */
  private fun Element.getBaselineShift(font: Font): Double {
    // dominant-baseline is inherited and ignores "auto". alignment-baseline counts only when
    // declared on the element itself.
    val baseline =
      getInheritedProperty("dominant-baseline").takeIf { it != "auto" }
        ?: getDeclaredProperty("alignment-baseline") ?: return 0.0

    // Metrics are measured at layout size.
    val metrics = font.getLineMetrics("x", FONT_RENDER_CONTEXT)

    // The y axis points down, so shifting by the ascent moves the baseline below the y position
    // and places the top of the text there.
    return when (baseline) {
      "text-before-edge", "text-top", "hanging" -> metrics.ascent.toDouble()
      "text-after-edge", "ideographic", "text-bottom" -> -metrics.descent.toDouble()
      "middle" -> font.createGlyphVector(FONT_RENDER_CONTEXT, "x").visualBounds.height / 2
      "central" -> (metrics.ascent - metrics.descent) / 2.0
      else -> 0.0
    }
  }

  private val fontCache = mutableMapOf<String, List<Font>>()
  private val reportedFontFamilies = mutableSetOf<String>()
  private val reportedMissingCharacters = mutableSetOf<String>()

  /** Gets fallback fonts to use for this run and updates the respective warnings. */
  private fun Element.getFonts(fontSize: Double): List<Font> {
    val families = getInheritedProperty("font-family")
    // Relative weights are not resolved against the inherited weight.
    val fontWeight = getInheritedProperty("font-weight").parseFontWeight()
    val fontStyle = getInheritedProperty("font-style")
    val isItalic = fontStyle == "italic" || fontStyle == "oblique"
    // "oblique" is rendered as italic.
    val tracking = getLetterSpacing(fontSize) / fontSize

    // Tracking is relative to the font size. 2 px letter spacing at 16 px gives 0.125, which is
    // 125 px at layout size and 2 px again after scaling.
    val cacheKey = "$families|$fontWeight|$isItalic|$tracking"

    return fontCache.getOrPut(cacheKey) {
      // Fonts are laid out at a fixed size and scaled to the actual font size afterwards.
      val attributes =
        mutableMapOf<TextAttribute, Any>(
          TextAttribute.SIZE to LAYOUT_FONT_SIZE,
          TextAttribute.KERNING to TextAttribute.KERNING_ON,
          TextAttribute.LIGATURES to TextAttribute.LIGATURES_ON
        )

      // Tracking is only set when letter spacing is used.
      if (tracking != 0.0) {
        // Setting TRACKING only when it is non-zero keeps the attribute out of the fonts when no
        // letter spacing is used.
        attributes[TextAttribute.TRACKING] = tracking.toFloat()
      }

      // The fonts are created at size 1 and get their real layout size from the SIZE attribute
      // here.
      resolveFonts(families, fontWeight, isItalic, this).map { it.deriveFont(attributes) }
    }
  }

  /** Gets the effective letter spacing in pixels, for distributing the associated tracking. */
  private fun Element.getLetterSpacing(fontSize: Double): Double {
    val value = getInheritedProperty("letter-spacing")

    return if (value == null || value == "normal") {
      0.0
    } else {
      try {
        parseLength(value, fontSize, fontSize)
      } catch (e: NumberFormatException) {
        // Invalid letter spacing is ignored.
        0.0
      }
    }
  }

  /**
   * Finds fonts that can be used for the text element in order of most preferred to least: the
   * available requested families, followed by a sans-serif fallback font. A warning is logged if
   * none of the requested families is available.
   */
  private fun resolveFonts(
    families: String?,
    fontWeight: Int,
    isItalic: Boolean,
    element: Element
  ): List<Font> {
    val italicStyle = if (isItalic) Font.ITALIC else Font.PLAIN
    // Weights of 600 or more request bold style. A weight of 500 stays plain.
    val style = italicStyle or (if (fontWeight >= SEMIBOLD_FONT_WEIGHT) Font.BOLD else 0)
    val fonts = mutableListOf<Font>()

    if (families.isNullOrBlank()) {
      fonts.add(Font(DEFAULT_FONT_FAMILY, style, 1))
    } else {
      for (quotedFamily in families.split(',')) {
        val family = quotedFamily.trim().unquote()

        val font =
          GENERIC_FONT_FAMILIES[family.lowercase()]?.let {
            Font(it, style, 1) // Generic family names map to Java logical fonts.
          }
            ?: findFont(family, fontWeight, italicStyle, style)

        font?.let { fonts.add(it) }
      }

      // The warning is logged once per distinct font-family string.
      if (fonts.isEmpty() && reportedFontFamilies.add(families)) {
        svgTree.logWarning(
          "Font \"${families.replace('"', '\'')}\" is not available, " +
            "a sans-serif font is used instead",
          element
        )
      }
    }

    // The sans-serif fallback is always last. distinct() removes it again if one of the requested
    // families already resolved to the same font.
    fonts.add(Font(FALLBACK_FONT_FAMILY, style, 1))

    return fonts.distinct()
  }

  private val fontSizes = IdentityHashMap<Element, Double>()

  /** Recursively computes font-size, with inherit and font-relative length support. */
  private fun Element.getFontSize(): Double =
    fontSizes.getOrPut(this) {
      // The cache is keyed by element identity, so each ancestor's size is computed only once
      // across all runs.
      val parent = parentNode as? Element

      getDeclaredProperty("font-size")
        ?.takeIf { it != "inherit" }
        ?.let { value ->
          FONT_SIZE_KEYWORDS[value]
            ?: run {
              // Relative sizes resolve against the parent's size. For example, "smaller" at 16 px
              // gives about 13.33, and "2em" gives 32.
              val parentSize = parent?.getFontSize() ?: DEFAULT_FONT_SIZE

              when (value) {
                "smaller" -> parentSize / 1.2
                "larger" -> parentSize * 1.2
                else ->
                  try {
                    parseLength(value, parentSize, parentSize)
                  } catch (e: NumberFormatException) {
                    svgTree.logError("Invalid font size \"$value\"", this)
                    parentSize
                  }
              }
            }
        }
        ?: parent?.getFontSize() ?: DEFAULT_FONT_SIZE
    }

  /** Determines if this element is rendered in the document, based only on `display:none`. */
  private fun Element.isDisplayed(): Boolean {
    return selfAndAncestors().none { it.getDeclaredProperty("display") == "none" }
  }

  private fun Element.getInheritedProperty(propertyName: String): String? {
    return selfAndAncestors()
      .mapNotNull {
        // Treat "inherit" as if the property was not set.
        it.getDeclaredProperty(propertyName)?.takeIf { value -> value != "inherit" }
      }
      .firstOrNull()
  }

  /**
   * Returns the explicitly set value of a property on this element or null if no value is set. This
   * gets the property from: 1. the style attribute, 2. the style element, or 3. SVG attributes.
   */
  private fun Element.getDeclaredProperty(propertyName: String): String? {
    // Priority and how multiple declarations are handled:
    // * Style attribute declarations take precedence, and later ones have priority.
    // * Style element declarations take precedence over attributes, and earlier ones have priority.
    // * Attributes are only used as a last resort after style-related declarations.
    // * Shorthand "font" is fallen back on if no longhand property is specified.
    getStyleDeclaration(getAttribute("style"), propertyName, true)?.let { return it }

    // Only "tag.class", ".class" and "tag" selectors are looked up.
    val tagName = tagName
    val classNames = getAttribute("class").split(WHITESPACE).filter { it.isNotEmpty() }
    // Selectors are tried as tag.class, then .class, then the bare tag. The first declaration
    // found wins.
    val selectors = classNames.map { "$tagName.$it" } + classNames.map { ".$it" } + tagName

    for (selector in selectors) {
      svgTree.getStyleClassAttr(selector)?.let { styleClassAttr ->
        getStyleDeclaration(styleClassAttr, propertyName, false)?.let { return it }
      }
    }

    // A blank attribute counts as not set.
    getAttribute(propertyName).trim().takeIf { it.isNotEmpty() }?.let { return it }

    if (propertyName in FONT_SHORTHAND_PROPERTIES) {
      // The "font" attribute is used only when no longhand value was found in a style or in an
      // attribute. Its fields may be the "normal" defaults.
      getAttribute("font").parseFontShorthand()?.let { shorthand -> return shorthand[propertyName] }
    }

    return null
  }

  /** Returns the declared value of the property on this element, ignoring "inherit". */
  private fun Element.reportUnsupportedPropertiesDeclared(propertyName: String): String? {
    return getDeclaredProperty(propertyName)?.takeIf { it != "inherit" }
  }

  /**
   * Returns the inherited value of the property for the text element, or the declared value for
   * the elements inside it.
   */
  private fun Element.reportUnsupportedPropertiesInherited(propertyName: String): String? {
    return when (this) {
      // Properties of the text element include inherited values. Nested elements report only what
      // they declare themselves, which avoids repeating the same warning.
      textElement -> getInheritedProperty(propertyName)
      else -> reportUnsupportedPropertiesDeclared(propertyName)
    }
  }
}

/** Default font size in px. */
private const val DEFAULT_FONT_SIZE = 16.0

/** Font family used when no font family is specified. */
private const val DEFAULT_FONT_FAMILY = "Serif"

/** Font family that is always added as the last fallback. */
private const val FALLBACK_FONT_FAMILY = "SansSerif"

private const val NORMAL_FONT_WEIGHT = 400
private const val SEMIBOLD_FONT_WEIGHT = 600
private const val BOLD_FONT_WEIGHT = 700

/** Maps font weight to a list of names with a weight modifier. */
private val FONT_WEIGHT_NAMES =
  mapOf(
    100 to listOf("Thin", "Hairline"),
    200 to listOf("ExtraLight", "Extra Light", "UltraLight", "Ultra Light"),
    300 to listOf("Light"),
    500 to listOf("Medium"),
    600 to listOf("SemiBold", "Semi Bold", "DemiBold", "Demi Bold"),
    700 to listOf("Bold"),
    800 to listOf("ExtraBold", "Extra Bold", "UltraBold", "Ultra Bold"),
    900 to listOf("Black", "Heavy")
  )

private val FONT_WEIGHT_SUFFIXES =
  FONT_WEIGHT_NAMES.values
    .flatten()
    .map { " ${it.lowercase()}" }

/** Matches the boundary between lowercase and uppercase letters in camelCase text. */
private val CAMEL_CASE_BOUNDARY = Regex("(?<=[a-z])(?=[A-Z])")

private val WHITESPACE = Regex("""\s+""")

private val LIST_SEPARATOR = Regex("""[\s,]+""")

private val LINE_BREAK_OR_TAB = Regex("""[\t\r\n]""")

private val FONT_WEIGHT_NUMBER = Regex("""[1-9]00""")

/** Matches a number with an optional sign, fraction and exponent. */
private val NUMBER = Regex("""[+-]?(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?""")

/** Maps generic font-family values to Java logical font names. */
private val GENERIC_FONT_FAMILIES =
  mapOf(
    "serif" to "Serif",
    "ui-serif" to "Serif",
    "sans-serif" to "SansSerif",
    "ui-sans-serif" to "SansSerif",
    "system-ui" to "SansSerif",
    "cursive" to "SansSerif",
    "fantasy" to "SansSerif",
    "monospace" to "Monospaced",
    "ui-monospace" to "Monospaced"
  )

private val FONT_SIZE_KEYWORDS =
  mapOf(
    "xx-small" to 9.0,
    "x-small" to 10.0,
    "small" to 13.0,
    "medium" to DEFAULT_FONT_SIZE,
    "large" to 18.0,
    "x-large" to 24.0,
    "xx-large" to 32.0
  )

private val FONT_SHORTHAND_PROPERTIES: Set<String> =
  setOf(
    "font-style",
    "font-variant",
    "font-weight",
    "font-stretch",
    "font-size",
    "font-family"
  )

private val SUPPORTED_WRITING_MODES = setOf("horizontal-tb", "lr-tb", "lr")

/** Keywords of the font-stretch property that can appear in the "font" shorthand. */
private val FONT_STRETCH_KEYWORDS =
  setOf(
    "ultra-condensed",
    "extra-condensed",
    "condensed",
    "semi-condensed",
    "semi-expanded",
    "expanded",
    "extra-expanded",
    "ultra-expanded"
  )

/** Sub-elements of `<text>` that are not rendered. */
private val NON_RENDERED_ELEMENTS = setOf("title", "desc", "metadata")

/** Translates the "font-weight" value to a value between 100 and 900, assuming "normal" as 400. */
private fun String?.parseFontWeight() =
  this?.let {
    // "lighter" becomes 600 / 2 = 300. Numbers are clamped and then rounded to the nearest
    // hundred: "550" gives 600, "1000" gives 900 and "50" gives 100. A value that is not a number
    // falls back to 400.
    when (it) {
      "bold",
      "bolder" -> BOLD_FONT_WEIGHT
      "lighter" -> SEMIBOLD_FONT_WEIGHT / 2 // Relative weight applied to default of 400.
      // Numeric weights are clamped and rounded to the nearest hundred.
      else ->
        try {
          (parseNumber(it).coerceIn(100.0, 900.0) / 100).roundToInt() * 100
        } catch (e: NumberFormatException) {
          NORMAL_FONT_WEIGHT
        }
    }
  }
    ?: NORMAL_FONT_WEIGHT

/** Returns the names that are appended to a font family name for the given weight. */
private fun getFontWeightNames(fontWeight: Int): List<String> {
  return FONT_WEIGHT_NAMES[fontWeight] ?: emptyList()
}

/** Returns a list of font names to try out, replacing '-' with ' ' or inserting ' ' at camelCase. */
private fun getFontNameVariants(name: String): List<String> {
  // Names without a hyphen, or starting with one, are tried as is. "Noto-SansMono" gives
  // "Noto-SansMono", "Noto SansMono" and "Noto Sans Mono".
  if (name.indexOf('-') <= 0) {
    return listOf(name)
  }

  val spaced = name.replace('-', ' ')

  return listOf(name, spaced, spaced.replace(CAMEL_CASE_BOUNDARY, " ")).distinct()
}

/** Returns whether fontName ends with a weight suffix. */
private fun hasWeightSuffix(fontName: String) =
  fontName.lowercase().let { lc -> FONT_WEIGHT_SUFFIXES.any { lc.endsWith(it) } }

/**
 * Finds an available font for the family, preferring a font named after the family and the
 * requested weight. Returns null if none of the name variants is available.
 */
private fun findFont(family: String, fontWeight: Int, italicStyle: Int, style: Int): Font? {
  for (name in getFontNameVariants(family)) {
    if (name.isFontAvailable()) {
      // A name like "Roboto Bold" already sets the weight, so bold style is not added on top of
      // it.
      if (hasWeightSuffix(name)) {
        // The name already determines the weight, only the italic style is applied.
        return Font(name, italicStyle, 1)
      }

      // Look for a font named after the family and the requested weight.
      getFontWeightNames(fontWeight)
        .map { "$name $it" }
        .forEach { modifiedName ->
          if (modifiedName.isFontAvailable()) {
            return Font(modifiedName, italicStyle, 1)
          }
        }

      // Without a weight-specific face, the weight is approximated through bold style.
      return Font(name, style, 1)
    }
  }

  return null
}

/** Returns whether this is available as a font (exact weight cannot be determined). */
private fun String.isFontAvailable(): Boolean {
  if (isEmpty()) {
    return false
  }

  // Unknown names fall back to the Dialog family, which is why an explicit "Dialog" request has to
  // be allowed separately.
  val font = Font(this, Font.PLAIN, 1)

  // Unknown font names resolve to the "Dialog" family.
  return !"Dialog".equals(font.getFamily(Locale.US), ignoreCase = true)
    || "Dialog".equals(this, ignoreCase = true)
}

private fun String.unquote(): String {
  if (length < 2) {
    return this
  }

  // Only matching quotes are removed, as in "'Times New Roman'". A mismatched pair is left
  // unchanged.
  return if ((first() == '"' || first() == '\'') && last() == first()) {
    substring(1, length - 1).trim() // Whitespace inside the quotes is trimmed.
  } else {
    this
  }
}

/**
 * Returns the number of pixels this length represents. The length is a number, optionally
 * followed by a unit identifier or a percentage sign. Percentage values are relative to
 * [percentageBase].
 *
 * @param length a SVG length or coordinate
 * @param fontSize current effective font size
 * @param percentageBase base value for percentages
 * @return value of the length in user units
 * @throws NumberFormatException on invalid input format
 */
private fun parseLength(length: String, fontSize: Double, percentageBase: Double): Double {
  val trimmed = length.trim()

  val result =
    if (trimmed.endsWith("%")) {
      // A percentage is relative to the base. "50%" with a base of 200 gives 100.
      parseNumber(trimmed.dropLast(1)) / 100 * percentageBase
    } else {
      // The unit is taken from the last two characters. "2em" at 16 px gives 32, and "1in" gives
      // 96. A value with no unit, such as "10", yields no known unit and is parsed whole.
      val unit = trimmed.takeLast(2).lowercase()

      // Absolute units are converted at 96 px per inch.
      val factor =
        when (unit) {
          "cm" -> 37.79527559055118
          "em" -> fontSize
          "ex" -> fontSize / 2 // Approximated as half the font size.
          "in" -> 96.0
          "mm" -> 3.7795275590551185
          "pc" -> 16.0
          "pt" -> 1.3333333333333333
          "px" -> 1.0
          else -> Double.NaN
        }

      if (factor.isNaN()) parseNumber(trimmed) else parseNumber(trimmed.dropLast(2)) * factor
    }

  // Rejects infinities and NaN produced by the unit factor, so callers only ever receive finite
  // values.
  return if (abs(result) <= Double.MAX_VALUE) {
    result
  } else {
    throw NumberFormatException("Value out of range: \"$length\"")
  }
}

/** Parses an opacity number or percentage clamped to the range 0-1, or NaN if invalid. */
private fun String.parseOpacity() =
  try {
    (if (endsWith("%")) parseNumber(dropLast(1)) / 100 else parseNumber(this)).coerceIn(0.0, 1.0)
  } catch (e: NumberFormatException) {
    Double.NaN
  }

/** Custom number parser that provides more precise error messages and checks that the value is finite. */
private fun parseNumber(value: String): Double {
  if (!value.matches(NUMBER)) {
    throw NumberFormatException("Invalid number: \"$value\"")
  }

  val result = value.toDouble()

  // Handles values like "1e400", which match NUMBER but parse to Infinity; they are reported as
  // out of range instead of being returned.
  return if (abs(result) <= Double.MAX_VALUE) {
    result
  } else {
    throw NumberFormatException("Number out of range: \"$value\"")
  }
}

/** Returns whether this SVG length represents a zero length, regardless of what the unit is. */
private fun String.isZeroLength() =
  try {
    // Any unit is accepted. "0em" and "0px" are both zero, while an invalid value is not zero.
    parseLength(this, 1.0, 1.0) == 0.0
  } catch (e: NumberFormatException) {
    false
  }

/** Cluster extenders are non-spacing, enclosing and combining spacing marks, and format characters. */
private fun Int.isClusterExtender(): Boolean {
  // Character.getType returns an Int, while the category constants are Byte, so the value is
  // converted first.
  val type = Character.getType(this).toByte()
  return type == Character.NON_SPACING_MARK ||
    type == Character.ENCLOSING_MARK ||
    type == Character.COMBINING_SPACING_MARK ||
    type == Character.FORMAT
}

private fun getStyleDeclaration(
  style: String?,
  propertyName: String,
  lastDeclarationTakesPrecedence: Boolean
): String? {
  if (style.isNullOrEmpty()) {
    return null
  }

  var result: String? = null

  for (declaration in style.split(';')) {
    val colon = declaration.indexOf(':')
    // Declarations without a colon, or with an empty name, are ignored.
    if (colon <= 0) {
      continue
    }

    val name = declaration.substring(0, colon).trim()
    val value = declaration.substring(colon + 1).trim()

    val declaredValue =
      when {
        value.isEmpty() -> null
        name == propertyName -> value
        // Also check if the combined "font" property is set.
        name == "font" && propertyName in FONT_SHORTHAND_PROPERTIES ->
          value.parseFontShorthand()?.get(propertyName)
        else -> null
      } ?: continue

    if (!lastDeclarationTakesPrecedence) {
      return declaredValue // Returned at the first match if earlier declaration has precedence.
    }

    result = declaredValue // Overwrites previous, so the last one returned in the loop wins.
  }

  return result
}

/**
 * Parses the "font" shorthand attribute into key-value pairs for the longhand properties. Returns
 * null if the font size or font family is missing.
 */
private fun String.parseFontShorthand(): Map<String, String>? {
  val result =
    mutableMapOf(
      "font-style" to "normal",
      "font-variant" to "normal",
      "font-weight" to "normal",
      "font-stretch" to "normal"
    )
  // Tokens are read left to right until the first one that is not a style, weight, variant or
  // stretch keyword. That token is taken as the size.
  var remaining = trim()

  while (remaining.isNotEmpty()) {
    val token = remaining.takeWhile { !it.isWhitespace() }
    remaining = remaining.substring(token.length).trim()

    // The "continue" for "normal" skips the assignment and moves on to the next token.
    result[
        when {
          token == "italic" || token == "oblique" -> "font-style"
          token == "bold"
            || token == "bolder"
            || token == "lighter"
            || token matches FONT_WEIGHT_NUMBER -> "font-weight"
          token == "small-caps" -> "font-variant"
          token in FONT_STRETCH_KEYWORDS -> "font-stretch"
          // "normal" leaves the defaults unchanged.
          token == "normal" -> continue
          else -> {
            // The font size (with an optional line height) is followed by the font family.
            if (remaining.isEmpty()) {
              // A size with no family after it makes the whole shorthand invalid.
              return null
            }

            // Any line height is dropped. "12px/1.5 Times New Roman" gives the size "12px" and the
            // family "Times New Roman", because everything left over is the family.
            result["font-size"] = token.substringBefore('/')
            result["font-family"] = remaining

            return result
          }
        }
      ] = token
  }

  // Invalid where size and font family are missing.
  return null
}

/** Returns whether bounding box coordinates can be represented by SVG path data. */
private fun Shape.isRepresentable(): Boolean {
  val box = bounds2D

  return listOf(box.minX, box.minY, box.maxX, box.maxY).all {
    // A NaN coordinate fails this comparison, so NaN bounds count as not representable, just like
    // infinite ones or values beyond the float range.
    abs(it) <= Float.MAX_VALUE
  }
}

/** Returns this element followed by its element ancestors, nearest first. */
private fun Element.selfAndAncestors(): Sequence<Element> {
  // The sequence ends at the document node because it is not an Element.
  return generateSequence(this) { it.parentNode as? Element }
}

/** Returns SVG path data for the outline of the shape using absolute commands. */
private fun Shape.toPathData(): String {
  val builder = PathBuilder()
  val coords = DoubleArray(6)
  val iterator = getPathIterator(null)

  while (!iterator.isDone) {
    when (iterator.currentSegment(coords)) {
      PathIterator.SEG_MOVETO -> builder.absoluteMoveTo(coords[0], coords[1])
      PathIterator.SEG_LINETO -> builder.absoluteLineTo(coords[0], coords[1])
      PathIterator.SEG_QUADTO -> builder.absoluteQuadraticCurveTo(coords[0], coords[1], coords[2], coords[3])
      PathIterator.SEG_CUBICTO -> builder.absoluteCurveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5])
      PathIterator.SEG_CLOSE -> builder.absoluteClose()
    }

    iterator.next()
  }

  return builder.toString()
}
