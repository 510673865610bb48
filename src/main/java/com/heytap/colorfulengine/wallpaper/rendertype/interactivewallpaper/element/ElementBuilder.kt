/*
 * Turns the XML start tag the parser is on into a configured element. Each factory reads the tag's
 * id, constructs the element and lets it read its own attributes from the same parser and resource
 * directory. The parser must therefore sit on the element's START_TAG. Only the Lottie factory
 * also consumes child tags, collecting Color texts and named KeyPath value lists. It leaves the
 * parser on the element's matching END_TAG.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.ic.ICElement
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.model.VariableModel

import org.xmlpull.v1.XmlPullParser

object ElementBuilder {


    fun createICElement(
        resDir: String,
        parse: XmlPullParser,
        variableList: VariableModel
    ): ICElement {

        val id = parse.getAttributeValue(null, "id")
        val icElement = ICElement(id)
        icElement.initAttributes(resDir, parse, variableList)
        return icElement
    }

    fun createPanoramaElement(
        resDir: String,
        parse: XmlPullParser,
        variableList: VariableModel
    ): PanoramaElement {
        val id = parse.getAttributeValue(null, "id")
        val panoramaElement = PanoramaElement(id)
        panoramaElement.initAttributes(resDir, parse, variableList)
        return panoramaElement
    }

    fun createRectElement(
        resDir: String,
        parse: XmlPullParser,
        variableList: VariableModel
    ): RectElement {
        val id = parse.getAttributeValue(null, "id")
        val rectElement = RectElement(id)
        rectElement.initAttributes(resDir, parse, variableList)
        return rectElement
    }


    fun createLottieElement(
        resDir: String,
        parse: XmlPullParser,
        variableList: VariableModel
    ): LottieElement {
        val id = parse.getAttributeValue(null, "id")
        val element = LottieElement(id)
        element.initAttributes(resDir, parse, variableList)
        // Depth starts at 1 for the element's own open tag and goes up on each nested START_TAG
        // and down on each END_TAG, so the loop stops at the element's closing tag. For example,
        // in <Lottie><Color>x</Color></Lottie> depth goes 1, then 2 at Color, back to 1 at
        // </Color>, and 0 at </Lottie>.
        var depth = 1
        while (depth != 0) {
            when (parse.next()) {
                XmlPullParser.START_TAG -> {
                    depth++
                    when (parse.name) {
                        "Color" -> {
                            val color = LottieElement.Color()
                            // Steps onto the text inside <Color>; the next loop iteration then
                            // meets </Color> and lowers depth again.
                            parse.next()
                            color.mColor = parse.text
                            element.colors.add(color)
                        }
                        "KeyPath" -> {
                            val keyPath = LottieElement.KeyPath()
                            keyPath.mName = parse.getAttributeValue(null, "name")
                            // Kept on the element until its </KeyPath>, so the <value> children
                            // that follow append into this key path's list.
                            element.tempKeyPath = keyPath
                        }
                        "value" -> {
                            parse.next()
                            // A <value> that appears before any KeyPath has been seen is dropped
                            // by the null-safe call.
                            element.tempKeyPath?.mPath?.add(parse.text)
                        }
                    }
                }

                XmlPullParser.END_TAG -> {
                    depth--
                    if (parse.name == "KeyPath" && element.tempKeyPath != null) {
                        // Stored by name, so a later KeyPath with the same name replaces the
                        // earlier one.
                        element.keyPaths[element.tempKeyPath!!.mName] = element.tempKeyPath!!
                    }
                }
            }
        }
        return element
    }
}
