/*
 * Builds text, skeleton, video, playlist-video and gradient elements through fluent builders whose
 * setters store a value and return the builder for chaining. Nothing reaches an element until
 * build or buildAsync constructs it and pushes the stored values through its setters in a fixed
 * order. Each build fills an empty elementId from generateId plus a hashCode and writes it back
 * into the builder, so later builds from the same builder reuse that id. The two video builders
 * suspend and switch to Dispatchers.Main, so they must be called from a coroutine; the other
 * builders build on the caller's thread.
 */
package fenlanex

import android.content.Context
import android.graphics.Typeface
import app.math2.Vec4
import app.video.VideoItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ElementBuilder2 {
    /**
     * Concatenates four random numbers from 100000..999999, each exactly six digits, so the id is
     * always 24 digit characters. For example, parts 123456, 654321, 100000 and 999999 give
     * "123456654321100000999999". Builders append a hashCode to it, which may be negative and then
     * adds a minus sign.
     */
    fun generateId() : String{
        var id = ""
        for (i in 1..4) {
            val randomPart = (100000..999999).random()
            id += randomPart
        }
        return id
    }

    class TextElementBuilder : BaseElementBuilder() {
        /**
         * posX and posY are the first two numbers passed to the TextElement constructor. withSize
         * overwrites both with the width and height, so whichever of setPosition and withSize is
         * called last wins.
         */
        var posX = 0f
        var posY = 0f
        /**
         * Only this class may set rotation, and none of its methods does, so build always uses 0f
         * here.
         */
        var rotation = 0f
            private set
        /**
         * When this is empty, build generates an id and stores it back here.
         */
        var elementId = ""


        fun withElementId(id: String) : TextElementBuilder{
            elementId = id
            return this
        }

        fun setPosition(x: Float, y: Float) : TextElementBuilder{
            posX = x
            posY = y
            return this
        }



        /**
         * Both bounds start at 0 and reach the constructor as given. withSize sets both, so
         * calling it after withMaxWidth discards the narrower width.
         */
        private var maxWidth = 0
        private var maxHeight = 0




        /**
         * This class never changes it, so every text element is built visible.
         */
        var visible = true
            private set
        /**
         * Holds a single space until withText is called.
         */
        private var text = " "

        private var fontSize = 100



        fun withText(text: String): TextElementBuilder {
            this.text = text
            return this
        }

        /**
         * The same TextAnimator instance is handed to every element built from this builder.
         */
        private var textAnimator = TextElement.TextAnimator()

        private var font: Typeface? = null



        fun withFontSize(fontSize: Int) : TextElementBuilder{
            this.fontSize = fontSize
             return this
        }





        /**
         * Null is accepted and passed on as is to setListener.
         */
        fun withMeasureListener(listener: TextElement.MeasureListener?): TextElementBuilder {
            this.listener = listener
             return this
        }
        private var listener: TextElement.MeasureListener? = null


        fun withTypeface(typeface: Typeface?) : TextElementBuilder{
            font = typeface
             return this
        }



        /**
         * The element is built at [width] by [height] and bounds the text to the same; withMaxWidth
         * may narrow the text afterwards.
         */
        fun withSize(width: Int, height: Int) : TextElementBuilder{
            posX = width.toFloat()
            posY = height.toFloat()
            maxWidth = width
            maxHeight = height
            return this
        }

        fun withMaxWidth(width: Int) : TextElementBuilder{
            maxWidth = width
             return this
        }




        /**
         * Nothing here sets it, so setMaxLineHeight always receives 0.
         */
        private var maxLineHeight = 0

        /**
         * Creates the element from position, bounds, animator and text, then applies Z,
         * visibility, typeface, listener, font size and line height. The callback is cleared with
         * null. The generated id is kept, so a second build from this builder returns a new
         * element with the same id.
         */
        fun build() : TextElement{
            if (elementId.isEmpty()) {
                elementId = ElementBuilder2.generateId() + this.hashCode()
            }
            val renderable = TextElement(elementId,
                posX,
                posY, maxWidth, maxHeight, textAnimator,text)
            // Z is set to rotation (0f) here and again below. The setTranslation call reads X and
            // Y back from the element, so only Z is reapplied.
            renderable.setTranslationZ(rotation)
            renderable.setVisible(visible)
            renderable.setTypeface(font)
            renderable.setTranslation(renderable.getTranslateX(), renderable.getTranslateY(), rotation);

            renderable.setCallback(null)
            renderable.setListener(listener)
            // fontSize starts at 100 unless withFontSize is called.
            renderable.applyFontSize(fontSize);
            renderable.setMaxLineHeight(maxLineHeight)
            return renderable
        }

    }
    /**
     * Empty sealed parent of the five builders; it carries no state or methods.
     */
    sealed class BaseElementBuilder()

    class ShapeElementBuilder : BaseElementBuilder() {
        /**
         * width, height and opacity are never assigned in this class. build therefore always sets
         * both size overrides and the Z translation to 0f.
         */
        var width = 0f
            private set

        var height = 0f
            private set

        var opacity = 0f
            private set
        private var loop = false

        private var premultiplied = false

        var elementId = ""
        /**
         * A val fixed at true, so every skeleton element is built visible.
         */
        val isVisible = true
        private var tag  = ""
        private var name  = ""

        fun withLoop(loop: Boolean) : ShapeElementBuilder{
            this.loop = loop
             return this
        }

        fun withTag(tag: String) : ShapeElementBuilder{
            this.tag = tag
             return this
        }

        fun withName(name: String) : ShapeElementBuilder{
            this.name = name
             return this
        }

        /**
         * The atlas goes where withName puts it and the skeleton json where withTag does: the element
         * hands them on as SpineModel(json, atlas).
         */
        fun withAtlasPath(path: String) : ShapeElementBuilder = withName(path)

        /**
         * withSkeletonPath shares the tag field with withTag, so whichever of the two is called
         * last decides the skeleton path. The same holds for withAtlasPath and withName on the
         * name field.
         */
        fun withSkeletonPath(path: String) : ShapeElementBuilder = withTag(path)

        fun withElementId(id: String) : ShapeElementBuilder{
            elementId = id
             return this
        }

















        /**
         * Applies size, Z and visibility first. atlasPath is assigned before loadSkeleton(tag) is
         * called, so it is already set when the skeleton loads.
         */
        fun build(): SpineElement {
            if(elementId.isEmpty()) {
                elementId = ElementBuilder2.generateId() + this.hashCode()
            }
            val renderable = SpineElement(elementId
            )
            renderable.heightOverride = height
            renderable.widthOverride = width;
            renderable.setTranslationZ(opacity);
            renderable.setVisible(isVisible)

            // The atlas path comes from withName, while loadSkeleton receives the value from
            // withTag.
            renderable.atlasPath = name;
            renderable.loadSkeleton(tag);

            // premultiplied is never changed here, so the element is always built with
            // isPremultiplied false.
            renderable.setPremultiplied(premultiplied);
            return renderable
        }


    }


    class VideoElementBuilder : BaseElementBuilder() {
        /**
         * Starts at 0f, so setVolume receives 0f unless withVolume is called.
         */
        private var volume = 0f

        private var looping = false
        private var completionListener: VideoElement.CompletionListener? = null
        private var frameListener: VideoElement.FrameListener? = null
        private var preparedListener: VideoElement.PreparedListener? = null
        private var loopListener: VideoElement.LoopListener? = null
        private var seekCompleteListener: VideoElement.SeekCompleteListener? = null
        var elementId = ""
        /**
         * Never changed, so setPlaybackRate always receives 1.0f.
         */
        private var speed = 1.0f
        private var videoSource: List<VideoItem> = ArrayList()

        var visible = true
            private set

        /**
         * These two values go to the VideoElement constructor. setPosition and withSize write the
         * same two fields, so the later call wins.
         */
        var posX = 0f
        var posY = 0f

        var rotation = 0f
            private set

        fun setPosition(x: Float, y: Float) : VideoElementBuilder{
            posX = x
            posY = y
            return this
        }

        /**
         * setElementId and withElementId both write elementId; either can be used in a chain.
         */
        fun setElementId(id: String) : VideoElementBuilder{
            elementId = id
             return this
        }


        fun withLooping(looping: Boolean): VideoElementBuilder {
            this.looping = looping
             return this
        }

        fun withCompletionListener(listener: VideoElement.CompletionListener?): VideoElementBuilder {
            completionListener = listener
             return this
        }

        fun withFrameListener(listener: VideoElement.FrameListener?): VideoElementBuilder {
            frameListener = listener
             return this
        }

        fun withPreparedListener(listener: VideoElement.PreparedListener?): VideoElementBuilder {
            preparedListener = listener
             return this
        }

        fun withLoopListener(listener: VideoElement.LoopListener?): VideoElementBuilder {
            loopListener = listener
             return this
        }



        /** The element is built at [width] by [height]; its position comes from the scene. */
        fun withSize(width: Int, height: Int): VideoElementBuilder = setPosition(width.toFloat(), height.toFloat())

        fun withElementId(id: String): VideoElementBuilder = setElementId(id)

        /**
         * Kotlin stores the list reference as given rather than a copy. Any changes the caller
         * makes before buildAsync therefore reach addSources.
         */
        fun withVideoSources(videoSources: List<VideoItem>): VideoElementBuilder {
            videoSource = videoSources
             return this
        }

        fun withVolume(volume: Float) : VideoElementBuilder{
            this.volume = volume
             return this
        }

        /**
         * Construction and every setter call run on Dispatchers.Main while the caller suspends;
         * the element is then returned to the caller's context. The empty, video-size and playlist
         * listeners are not held by this builder and are set to null.
         */
        suspend fun buildAsync(context: Context): VideoElement {
            return withContext(Dispatchers.Main) {
                if (elementId?.isEmpty() == true) {
                    // Inside withContext, this is the CoroutineScope receiver, so the suffix is
                    // that scope's hashCode rather than the builder's. The resulting id is written
                    // back to the builder.
                    elementId = ElementBuilder2.generateId() + this.hashCode()
                }
                val renderable = VideoElement(elementId, posX, posY, context)
                renderable.setVolume(volume)
                renderable.setTranslationZ(rotation)
                renderable.setVisible(visible)
                renderable.setPlaybackRate(speed)
                renderable.addSources(videoSource)
                renderable.setLooping(looping)
                renderable.setCompletionListener(completionListener)
                renderable.setFrameListener(frameListener)
                renderable.setPreparedListener(preparedListener)
                renderable.setEmptyListener(null)
                renderable.setVideoSizeListener(null)
                renderable.setLoopListener(loopListener)
                renderable.setSeekCompleteListener(seekCompleteListener)
                renderable.setPlaylistListener(null)
                return@withContext renderable
            }

        }
    }


    class FenlaNexElementBuilder : BaseElementBuilder() {
        private var volume = 0f



        private var looping = false
        private var indexChangeListener: FenlaNexElement2.OnIndexChangeListener? = null
        private var stateListener: FenlaNexElement2.OnPlayerStateListener? = null
        private var frameListener: FenlaNexElement2.OnFrameProgressListener? = null
        private var completionListener: FenlaNexElement2.OnPlayCompleteListener? = null
        var elementId = ""
        private var speed = 1.0f
        private var items: List<VideoItem> = ArrayList()

        /**
         * posX, posY, rotation and visible can only be set inside this class, and nothing sets
         * them. The element is therefore built at 0f, 0f with Z 0f and visible.
         */
        var posX = 0f
            private set

        var posY = 0f
            private set




        var rotation = 0f
            private set

        var visible = true
            private set

        fun withElementId(id: String) : FenlaNexElementBuilder{
            elementId = id
             return this
        }

        fun withLooping(looping: Boolean): FenlaNexElementBuilder {
            this.looping = looping
             return this
        }

        // The source is not kept; the element is always built without one.
        fun withSource(source: FenlaNexElement2.OnPlayerInfoListener?): FenlaNexElementBuilder {
             return this
        }

        // The listener is not kept; the element is always built without one.
        fun withListener(listener: FenlaNexElement2.OnSeekDoneListener?): FenlaNexElementBuilder {
             return this
        }

        fun withIndexChangeListener(listener: FenlaNexElement2.OnIndexChangeListener?): FenlaNexElementBuilder {
            indexChangeListener = listener
             return this
        }

        fun withFrameListener(listener: FenlaNexElement2.OnFrameProgressListener?): FenlaNexElementBuilder {
            frameListener = listener
            return this
        }

        fun withCompletionListener(listener: FenlaNexElement2.OnPlayCompleteListener?): FenlaNexElementBuilder {
            completionListener = listener
            return this
        }

        /**
         * The list is stored as given, not copied; setPlaylist receives this same list.
         */
        fun withItems(items: List<VideoItem>): FenlaNexElementBuilder {
            this.items = items
             return this
        }

        fun withVolume(volume: Float) : FenlaNexElementBuilder{
            this.volume = volume
             return this
        }

        /**
         * Follows the same main-dispatcher pattern as VideoElementBuilder.buildAsync. The items go
         * to setPlaylist, and the info, seek-done and video-size listeners are set to null.
         */
        suspend fun buildAsync(context: Context): FenlaNexElement2 {
            return withContext(Dispatchers.Main) {
                // As in VideoElementBuilder, this is the withContext scope here, so its hashCode
                // is the id suffix.
                if (elementId?.isEmpty() == true) {
                    elementId = ElementBuilder2.generateId() + this.hashCode()
                }
                val renderable = FenlaNexElement2(elementId, posX, posY, context)
                renderable.setVolume(volume)
                renderable.setTranslationZ(rotation)
                renderable.setVisible(visible)
                renderable.setPlaybackRate(speed)
                renderable.setPlaylist(items)
                renderable.setLooping(looping)
                renderable.setInfoListener(null)
                renderable.setSeekDoneListener(null)
                renderable.setIndexListener(indexChangeListener)
                renderable.setStateListener(null)
                renderable.setCompletionListener(completionListener)
                renderable.setVideoSizeListener(null)
                renderable.setStateListener(stateListener)
                renderable.setFrameListener(frameListener)
                return@withContext renderable
            }
        }
    }

    class ImageElementBuilder : BaseElementBuilder() {

        /**
         * Maps the builder's fields onto a new GradientElement. posY becomes heightOverride and
         * posX becomes widthOverride, sourcePath becomes assetPath, and label becomes
         * resourceName. Colors that were never set are passed as null.
         */
        fun build() : GradientElement{
            if (elementId?.isEmpty() == true) {
                elementId = ElementBuilder2.generateId() + this.hashCode()
            }
            val renderable = GradientElement(elementId)
            renderable.heightOverride = posY
            renderable.widthOverride = posX
            renderable.setTranslationZ(rotation)
            renderable.setVisible(visible)
            renderable.assetPath = sourcePath
            renderable.resourceName = label
            renderable.setColorLb(fillColor)
            renderable.setColorRb(strokeColor)
            renderable.setColorRt(startColor)
            renderable.setColorLt(endColor)

            return renderable
        }



        fun withSourcePath(path: String) : ImageElementBuilder{
            sourcePath = path
             return this
        }


        fun withEndColor(color: Vec4) : ImageElementBuilder{
            endColor = color
             return this
        }


        fun withStartColor(color: Vec4) : ImageElementBuilder{
            startColor = color
             return this
        }



        fun withStrokeColor(color: Vec4) : ImageElementBuilder{
            strokeColor = color
             return this
        }

        fun withFillColor(color: Vec4) : ImageElementBuilder{
            fillColor = color
             return this
        }


        /**
         * Sets elementId, not label. The text that becomes resourceName comes from withLabelText.
         */
        fun withLabel(id: String) : ImageElementBuilder{
            elementId = id
             return this
        }

        fun withLabelText(text: String) : ImageElementBuilder{
            label = text
             return this
        }



        /**
         * A non-empty id, set through withLabel or directly, is used unchanged by build.
         */
        var elementId  =  ""
        var posX  =  0f


        var posY        =  0f
        /**
         * rotation and visible are settable only in this class and never changed, so the element
         * gets Z 0f and is visible.
         */
        var rotation =  0f
            private set


        private var strokeColor: Vec4? =  null
        var visible =  true
            private set
        private var sourcePath =  ""
        private var label  =  ""


        private var startColor: Vec4? = null
        private var endColor: Vec4? = null
        private var fillColor: Vec4? = null

        /**
         * build uses these values as the width and height overrides, not as a translation.
         */
        fun setPosition(x: Float, y: Float) : ImageElementBuilder{
            posX = x

            posY = y
             return this
        }

    }




}
