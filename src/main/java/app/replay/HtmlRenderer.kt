/*
 * Turns a tree of snapshot nodes into HTML-like node descriptors whose attributes carry inline
 * CSS, and builds stylesheet rules for background images. convertNode walks the tree and calls
 * nodeAttributes for each node. Both share one imageContent list, which collects an ImageRef for
 * each node that has a background image. The class name stored in each ImageRef matches the
 * selector buildImageRule writes, so a caller can pair nodes with image rules. joinStyles and
 * inlineStyle turn maps and pairs into "key:value;" text.
 */
package app.replay

internal object HtmlRenderer {
    /**
     * nodeAttributes appends these last for placeholder nodes, so they override earlier
     * declarations of the same property, such as a node's own background-color or background-size.
     */
    val placeholderStyles: Map<String, String> =
        mapOf(
            "background-color" to "#DEDFE2",
            "background-image" to "url(https://static.amplitude.com/onenav/static/img/image-not-supported.svg)",
            "background-size" to "clamp(64px, 20%, 80%)",
            "background-repeat" to "no-repeat",
            "background-position" to "center",
            "border" to "dotted",
            "border-width" to "2px",
            "border-color" to "red"
        )

    /**
     * Recursive and depth-first: children are converted before the node's own attributes, so a
     * child's ImageRef lands in imageContent before its parent's.
     */
    fun convertNode(mobileNode: SnapshotNode, imageContent: ArrayList<ImageRef>): NodeDescriptor {
        val children =
            ArrayList<NodeDescriptor>().apply {
                if (mobileNode.children.isNotEmpty()) {
                    for (child in mobileNode.children) {
                        add(convertNode(child, imageContent))
                    }
                }
            }

        val attributes = nodeAttributes(mobileNode, imageContent)

        return NodeDescriptor(
            id = mobileNode.nodeId,
            tagName = mobileNode.tagName,
            attributes = attributes,
            children = children
        )
    }

    /**
     * Free-form styles go into styles and class names into classList, then the style blocks are
     * joined in a fixed order; imageContent is mutated as a side effect.
     */
    fun nodeAttributes(
        mobileNode: SnapshotNode,
        imageContent: ArrayList<ImageRef>
    ): Map<String, Any?> {
        val styles = mutableMapOf<String, String?>()
        val classList = ArrayList<String>()

        mobileNode.backgroundColor?.let {
            styles["background-color"] = ColorFormatter.toHexColor(it)
        }

        // Margins are the negated offsets. For example, offsetX 10 and offsetY 4 give margin-left
        // "-10px" and margin-top "-4px".
        val hasOffset = if (mobileNode.offsetX != 0 || mobileNode.offsetY != 0) {
            styles["margin-top"] = "${-mobileNode.offsetY}px"
            styles["margin-left"] = "${-mobileNode.offsetX}px"
            true
        } else {
            false
        }

        mobileNode.zoom?.let { styles["zoom"] = it.toString() }

        // The margins pull content up and left by the offset, so the clip window is placed back at
        // (offsetX, offsetY). For example, offset 10,4 with clip 100x50 gives xywh(10px 4px 100px
        // 50px). Without an offset, clipping overflow on the box itself is enough.
        if (mobileNode.clipped) {
            if (hasOffset) {
                val clipPath =
                    "xywh(${mobileNode.offsetX}px ${mobileNode.offsetY}px" +
                        " ${mobileNode.clipWidth}px ${mobileNode.clipHeight}px)"
                styles["clip-path"] = clipPath
            } else {
                styles["overflow"] = "clip"
            }
        }

        val borderRadius =
            mutableMapOf<String, String?>(
                "border-top-left-radius" to null,
                "border-top-right-radius" to null,
                "border-bottom-right-radius" to null,
                "border-bottom-left-radius" to null
            )

        val positionalStyles =
            inlineStyle(
                "position" to "absolute",
                "left" to "${mobileNode.left}px",
                "top" to "${mobileNode.top}px",
                "width" to "${mobileNode.width}px",
                "height" to "${mobileNode.height}px"
            )

        if (mobileNode.zIndex != 0f) {
            // toInt truncates, so a z-index of 2.7 becomes "2" and 0.5 becomes "0".
            styles["z-index"] = mobileNode.zIndex.toInt().toString()
        }

        // An identity matrix adds no transform text at all.
        val transformStyles =
            mobileNode.matrix
                ?.takeIf { !it.isIdentity }
                ?.let { matrix ->
                    val values = FloatArray(9)
                    matrix.getValues(values)

                    // The nine values are read as a row-major 3x3 grid, and CSS matrix(a, b, c, d,
                    // e, f) takes them column by column, dropping the last row. A pure translation
                    // by (5, 7) gives matrix(1.0, 0.0, 0.0, 1.0, 5.0, 7.0).
                    val affineMatrix = "matrix(${values[0]}, ${values[3]}, ${values[1]}, ${
                        values[4]
                    }, ${values[2]}, ${values[5]})"

                    // An origin of 0 0 makes the matrix act from the box's top-left corner, since
                    // CSS otherwise transforms around the center.
                    mapOf("transform" to affineMatrix, "transform-origin" to "0 0")
                } ?: emptyMap()

        val backgroundStyles =
            mobileNode.backgroundImage?.let {
                // The node gets class bg-<hash> and imageContent gets the data under that same
                // name, which buildImageRule takes as its selector; the size stretches the image
                // to fill the box exactly.
                val encoded = ContentHasher.hash(it)
                val hash = "bg-${encoded.hash}"
                classList += hash
                imageContent += ImageRef(encoded, hash)

                mapOf(
                    "background-repeat" to "no-repeat",
                    "background-position" to "center",
                    "background-size" to "100% 100%"
                )
            } ?: emptyMap()

        // Order matters because a later declaration of the same property wins. Here styles
        // overrides the positional, transform and background values, and placeholder styles
        // override everything.
        var style = positionalStyles
        style += joinStyles(transformStyles, "")
        style += joinStyles(backgroundStyles, "")
        style += joinStyles(borderRadius, "px")
        style += joinStyles(styles, "")

        if (mobileNode.isPlaceholder) {
            style += joinStyles(placeholderStyles, "")
        }

        // Each pattern is applied in turn to the previous result; a null resource name stays null.
        val sanitizedResource = mobileNode.resourceName
            ?.let { ResourceNamePatterns.firstPattern.replace(it, ResourceNamePatterns.replacement) }
            ?.let { ResourceNamePatterns.secondPattern.replace(it, ResourceNamePatterns.replacement) }
            ?.let { ResourceNamePatterns.thirdPattern.replace(it, ResourceNamePatterns.replacement) }

        // The node id appears under both id and mobile-id. Unlike in joinStyles, null values here
        // stay in the map as entries.
        val attributes =
            mutableMapOf<String, Any?>(
                "id" to mobileNode.id,
                "style" to style,
                "data-view-class" to mobileNode.viewClass,
                "mobile-id" to mobileNode.id,
                "data-resource-name" to sanitizedResource
            )

        if (mobileNode.tagName == "iframe") {
            attributes += mapOf("sandbox" to "allow-same-origin", "scrolling" to "no")
        }

        // class is set only when a background image added a name, so other nodes carry no empty
        // class attribute.
        if (classList.isNotEmpty()) {
            attributes += "class" to classList.joinToString(" ")
        }

        mobileNode.handler?.let { attributes += "data-handler" to it }

        return attributes
    }

    /**
     * Produces one CSS rule whose selector is .identifier and whose background is the base64 data
     * embedded as a WebP data URL, followed by fixed layout styles.
     */
    fun buildImageRule(encodedImage: HashedData, identifier: String): String {
        val inlineStyles =
            inlineStyle(
                "display" to "flex",
                "align-items" to "stretch",
                "justify-content" to "center",
                "background-size" to "contain",
                "background-repeat" to "no-repeat"
            )

        val styles =
            ArrayList<String>().let {
                // An extra light-blue background is added only when the data equals one fixed icon
                // address string; otherwise styles stays empty.
                if (encodedImage.data == "https://static.amplitude.com/onenav/static/img/image-icon.svg") {
                    it += inlineStyle("background" to "#ebf5ff")
                }

                it.joinToString("\n")
            }

        val builder = StringBuilder()
        builder.append(".$identifier { background-image: url(data:image/webp;base64,${encodedImage.data}); $inlineStyles $styles}")

        return builder.toString()
    }

    /**
     * Keys with null values are skipped, and suffix follows each value; e.g. {"width" to 5, "top"
     * to null} with "px" gives "width:5px;".
     */
    fun joinStyles(input: Map<String, Any?>, suffix: String): String {
        val builder = StringBuilder()

        input.keys.forEach { key ->
            val unwrappedValue = input[key]
            unwrappedValue?.let {
                builder.append("$key:${it}$suffix;")
            }
        }

        return builder.toString()
    }

    /**
     * Empty input yields an empty string; duplicate keys collapse through toMap, keeping the last
     * value.
     */
    fun inlineStyle(vararg pairs: Pair<String, Any?>): String =
        pairs.takeIf { it.isNotEmpty() }?.toMap()?.let { joinStyles(it, "") } ?: ""
}
