/*
 * Renders a string into an Android Bitmap through a Canvas and uploads that bitmap every frame as
 * an OpenGL texture drawn on a TextureQuad. After layoutText splits the text into lines,
 * drawStatic paints all of it at once when the animator's mode is 1, and drawAnimated otherwise
 * reveals one character per animator cycle, keeping the revealed glyphs in a queue that is
 * repainted every frame. The nested TextAnimator holds spacing, duration, mode and optional alpha
 * and size tweens, which feed values back into the element through AlphaTarget and FontSizeTarget.
 * prepareShader has to run before draw, because draw, resetText and recreateBitmap dereference
 * bitmap, texture and textureModel with !!. setText only marks the text dirty, and draw applies
 * the change at the start of its next call.
 */
package fenlanex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.opengl.GLES20
import android.opengl.GLUtils
import android.text.TextPaint
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import app.animation.AlphaTarget
import app.animation.AnimationListener
import app.animation.FontSizeTarget
import app.animation.InterpolatedAnimator
import app.element.TextureCache
import app.render2.TextureQuad
import shader.ShaderProgram
import render.Texture2
import effects.EffectsLogger
import java.util.LinkedList
import java.util.Queue

class TextElement(
	id: String,
	private val x: Float,
	private val y: Float,
	private val boxWidth: Int,
	private var boxHeight: Int,
	private var animator: TextAnimator?,
	text: String,
) : Sprite(id), AlphaTarget, AnimationListener, FontSizeTarget {
	/**
	 * One paint is reused for measuring and for drawing, and each pass overwrites its size, color
	 * and alpha. The cache check in drawAnimated therefore compares values left over from the
	 * previous frame against the animator.
	 */
	private val textPaint = TextPaint()
	private var text = text
	/**
	 * Paint alpha set by applyAlpha, which Paint reads in the range 0–255.
	 */
	private var paintAlpha = 0xFF
	private var color = Color.BLACK
	/**
	 * fontSize is the size of the glyph being drawn. drawAnimated resets it to defaultFontSize
	 * after each committed glyph, and applyFontSize sets both fields.
	 */
	private var fontSize = 100
	private var defaultFontSize = 100
	/**
	 * This animator has no tweens, so its size comes from the element and it always reports
	 * finished; because its mode stays 1, resetText uses it to show text statically.
	 */
	private val idleAnimator = TextAnimator()
	/**
	 * resetText restores this animator on every reset.
	 */
	private var baseAnimator: TextAnimator? = animator
	/**
	 * Text waiting to be applied by the next resetText.
	 */
	private var pendingText = text
	private var maxLineHeight = 0f
	private var maxLineWidth = 0f
	/**
	 * Free width left at the end of each line, indexed by line. Centered alignment adds half of it
	 * to x and right alignment adds all of it.
	 */
	private val rightPaddingList = ArrayList<Float>()
	/**
	 * Index into text of the next character drawAnimated will reveal; unlike glyph indices, it
	 * counts newlines.
	 */
	private var charIndex = 0
	/**
	 * True between two glyphs while drawAnimated waits for animator.duration to pass.
	 */
	private var waiting = false
	/**
	 * Pen position for the next animated glyph, in full-bitmap coordinates.
	 */
	private var cursorX = 0f
	private var cursorY = 0f
	/**
	 * Subtracted from queued glyph positions once the bitmap has shrunk to the box size, so glyphs
	 * recorded in full-bitmap coordinates still land inside it.
	 */
	private var scrollX = 0f
	private var scrollY = 0f
	/**
	 * Glyphs already revealed, with their final size, color and alpha.
	 */
	private var glyphQueue: Queue<TextGlyph> = LinkedList()
	/**
	 * Line of the current animated glyph, used as the index into rightPaddingList.
	 */
	private var lineIndex = 0
	private var offsetX = 0f
	private var offsetY = 0f
	private var typeface: Typeface? = null
	private var sizeListener: MeasureListener? = null

	// 0 = left, 1 = centered, 2 = right
	private var alignment = 0
	/**
	 * A value of 0 means unset, and drawFrame stamps it with the current time on the next frame.
	 */
	private var lastUpdateTime = 0L
	private var animationDone = false
	/**
	 * Becomes true once the finished animation has shrunk the bitmap to box size, so the shrink
	 * runs only once per reset.
	 */
	private var layoutCached = false
	private var textureModel: TextureCache? = null
	/**
	 * Glyph indices, with newlines not counted, at which a new line starts.
	 */
	private val lineBreaks = HashSet<Int>()
	/**
	 * Width of each glyph measured at layout size, indexed by glyph index.
	 */
	private lateinit var tempArray: FloatArray
	private var shaderProgram: ShaderProgram? = null
	private var mesh: TextureQuad? = null
	private var texture: Texture2? = null
	private var bitmap: Bitmap? = null
	private var canvas: Canvas? = null
	private var textChanged = false
	/**
	 * Set by setText and consumed by draw, so the rebuild happens inside draw.
	 */
	private var textDirty = false

	/**
	 * Both animators are attached so their getters can read this element. The full bitmap size
	 * comes from the x and y constructor values.
	 */
	init {
		animator?.attach(this)
		idleAnimator.attach(this)
		heightOverride = y
		widthOverride = x
		defaultFontSize = fontSize
	}

	// Splits the text into lines and records the width of each glyph and the free space per line.
	private fun layoutText() {
		// Sized by the character count, which is at least the glyph count because newlines take no
		// slot.
		tempArray = FloatArray(text.length)
		textPaint.textSize = animator!!.fontSize
		var lineWidth = 0f
		// Height starts at one line, measured from the font's top to its bottom.
		var totalHeight = textPaint.fontMetrics.bottom - textPaint.fontMetrics.top + 0f
		val length = text.length
		var index = 0
		var glyph = 0
		while (index < length) {
			val ch = text[index]
			index++
			var glyphText: String = ch.toString()
			var targetSize = textPaint.textSize
			val currentAnimator = animator
			if (currentAnimator != null) {
				targetSize = currentAnimator.fontSize
			}
			// Wrap when the next glyph plus its spacing would pass the box width, or on a newline.
			// textPaint.textSize equals the animator size here, so the limit is boxWidth. Example:
			// boxWidth 300, size 100, charSpacing 0.1, lineWidth 250 and a 50-wide glyph gives 10 +
			// 50 + 250 = 310 > 300, so the line breaks.
			if (textPaint.textSize * animator!!.charSpacing + textPaint.measureText(glyphText) + lineWidth > (textPaint.textSize * this@TextElement.boxWidth) / targetSize || glyphText == "\n") {
				// Records the index of the glyph that opens the new line and the padding of the
				// line just ended.
				lineBreaks.add(glyph)
				rightPaddingList.add((textPaint.textSize * this@TextElement.boxWidth) / targetSize - lineWidth)
				// Height grows only when the ending line has width. A newline at lineWidth 0, such
				// as one at the very start, still records a break and a padding entry but adds no
				// height.
				if (lineWidth > 0.0f) {
					totalHeight += (animator!!.spacing + 1.0f) * textPaint.textSize
					lineWidth = 0.0f
				}
				if (glyphText == "\n") {
					// The newline turns into an empty string, so it measures 0 wide and does not
					// advance the glyph counter. lineWidth below still adds charSpacing for it.
					glyphText = ""
				}
			}
			lineWidth += animator!!.charSpacing * textPaint.textSize + textPaint.measureText(glyphText)
			// For a newline this writes 0 into the slot of the next glyph, which that glyph then
			// overwrites.
			tempArray[glyph] = textPaint.measureText(glyphText)
			if (glyphText != "") {
				glyph++
			}
			// totalHeight never shrinks, so the running maximum ends as the full text height,
			// unless a larger value was preset through setMaxLineHeight.
			maxLineHeight = maxLineHeight.coerceAtLeast(totalHeight)
			maxLineWidth = maxLineWidth.coerceAtLeast(lineWidth)
		}
		boxHeight = maxLineHeight.toInt()
		rightPaddingList.add(this@TextElement.boxWidth - lineWidth)
		sizeListener?.onMeasured(maxLineWidth, maxLineHeight)
	}

	/**
	 * Rebuilds layout, bitmap and drawing state from pendingText. An empty string becomes a single
	 * space, so layout always measures at least one glyph.
	 */
	private fun resetText() {
		text = pendingText
		if (text == "") {
			text = " "
		}
		lineBreaks.clear()
		maxLineHeight = 0.0f
		maxLineWidth = 0.0f
		rightPaddingList.clear()
		charIndex = 0
		waiting = false
		glyphQueue.clear()
		lineIndex = 0
		layoutCached = false
		// The animator must be set before initBitmap, because layoutText reads animator!!.
		animator = baseAnimator
		recreateBitmap(widthOverride.toInt(), heightOverride.toInt())
		initBitmap()
		scrollX = 0.0f
		scrollY = 0.0f
		// For an animated change the base animator starts its tweens. Otherwise it jumps them to
		// their end values, and idleAnimator takes over for static drawing.
		if (textChanged) {
			textChanged = false
			animator = baseAnimator
			startAnimation()
			return
		}
		if (animator != null) {
			animator!!.applyValues()
		}
		animator = idleAnimator
	}

	/**
	 * Replaces the mesh, bitmap, canvas and texture at the given size. It needs bitmap and texture
	 * to be non-null, because it synchronizes on them.
	 */
	private fun recreateBitmap(width: Int, height: Int) {
		synchronized(bitmap!!) {
			if (mesh != null) {
				mesh!!.dispose()
			}
			mesh = TextureQuad(true, width.toFloat(), height.toFloat())
			// Mesh attributes are bound only after prepareShader has supplied a program.
			if (shaderProgram != null) {
				val shaderProgram = shaderProgram!!
				mesh!!.setAttributes(
					shaderProgram.getAttributeLocation("a_position"),
					shaderProgram.getAttributeLocation("a_texCoord")
				)
			}
			if (bitmap != null) {
				bitmap!!.recycle()
			}
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
			canvas = Canvas(bitmap!!)
			canvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
		}
		// The cached texture for spriteId is released and disposed, then fetched again from the
		// cache.
		synchronized(texture!!) {
			textureModel?.releaseTexture(spriteId)
			texture!!.dispose()
			texture = textureModel!!.getTexture2D(spriteId)
		}
	}

	/**
	 * Creates a full-size transparent bitmap, applies the typeface, sets playCount to the
	 * character count and runs layout.
	 */
	private fun initBitmap() {
		if (bitmap != null) {
			bitmap!!.recycle()
		}
		bitmap = Bitmap.createBitmap(
			widthOverride.toInt(),
			heightOverride.toInt(),
			Bitmap.Config.ARGB_8888
		)
		canvas = Canvas(bitmap!!)
		canvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
		textPaint.isAntiAlias = true
		if (typeface != null) {
			textPaint.typeface = typeface
		}
		if (animator != null) {
			animator!!.playCount = text.length
		}
		layoutText()
		if (animator != null && animator!!.mode == 1) {
			// widthOverride/heightOverride give the full bitmap size, and the text box is centered
			// in it. Example: 500 wide with boxWidth 300 shifts by 100.
			canvas!!.translate(((widthOverride - boxWidth) / 2.0f), ((heightOverride - boxHeight) / 2.0f))
		}
		// The cursor starts at the top-left of the box, truncated to whole pixels. Example:
		// heightOverride 400 and boxHeight 150 give cursorY 125.
		cursorX = ((widthOverride - boxWidth) / 2.0f).toInt().toFloat()
		cursorY = ((heightOverride - boxHeight) / 2.0f).toInt().toFloat()
	}

	// Draws the whole text at once.
	private fun drawStatic() {
		canvas!!.drawColor(0, PorterDuff.Mode.CLEAR)
		textPaint.textSize = fontSize.toFloat()
		textPaint.color = color
		textPaint.alpha = paintAlpha
		// Once the animator's end values match the paint and its tweens are finished, the bitmap
		// is shrunk once to boxWidth × boxHeight. The color comparison masks off the alpha byte.
		if (!layoutCached
			&& animator != null
			&& textPaint.textSize == animator!!.fontSize
			&& (textPaint.color and 16777215) == (16777215 and animator!!.color)
			&& textPaint.alpha == animator!!.alpha
			&& offsetX == animator!!.offsetX
			&& offsetY == animator!!.offsetY
			&& animator!!.isFinished
		) {
			layoutCached = true
			animationDone = false
			recreateBitmap(boxWidth, boxHeight)
		}
		var glyph = 0
		// The first baseline sits one text size below the top.
		var lineY = textPaint.textSize + 0.0f
		var lineX = 0.0f
		val length = text.length
		var index = 0
		var line = 0
		while (index < length) {
			val ch = text[index]
			index++
			val glyphText = ch.toString()
			if (glyphText != "\n") {
				var targetSize = this.fontSize
				if (animator != null) {
					targetSize = animator!!.fontSize.toInt()
				}
				// Breaks are looked up by glyph index, the same index layoutText used.
				if (lineBreaks.contains(glyph)) {
					if (lineX > 0.0f) {
						lineY += (animator!!.spacing + 1.0f) * textPaint.textSize
						lineX = 0.0f
					}
					line++
				}
				// Drawing stops at the first glyph whose line top passes the box height, scaled by
				// current size over target size.
				if (lineY - textPaint.textSize > (textPaint.textSize * boxHeight) / targetSize) {
					break
				}
				when (alignment) {
					0 -> {
						canvas!!.drawText(
							glyphText,
							((offsetX + lineX) - ((textPaint.textSize * boxWidth) / targetSize) / 2.0f) + (boxWidth / 2),
							((offsetY + lineY) - ((textPaint.textSize * boxHeight) / targetSize) / 2.0f) + (boxHeight / 2),
							textPaint
						)
					}

					1 -> {
						canvas!!.drawText(
							glyphText,
							((offsetX + lineX) - ((textPaint.textSize * boxWidth) / targetSize) / 2.0f + (boxWidth / 2) + (rightPaddingList[line] / 2.0f)),
							((offsetY + lineY) - ((textPaint.textSize * boxHeight) / targetSize) / 2.0f) + (boxHeight / 2),
							textPaint
						)
					}

					2 -> {
						canvas!!.drawText(
							glyphText,
							((offsetX + lineX) - ((textPaint.textSize * boxWidth) / targetSize) / 2.0f + (boxWidth / 2) + rightPaddingList[line]),
							((offsetY + lineY) - ((textPaint.textSize * boxHeight) / targetSize) / 2.0f) + (boxHeight / 2),
							textPaint
						)
					}
				}
				// The stored width is rescaled from layout size to current size.
				lineX += (animator!!.charSpacing * textPaint.textSize) + ((tempArray[glyph] * textPaint.textSize) / targetSize)
				glyph++
			}
		}
	}

	// Draws the text one glyph after another, waiting for the animator between glyphs.
	private fun drawAnimated() {
		// While waiting, only queued glyphs are repainted. After animator.duration ms the tweens
		// restart for the next glyph.
		if (waiting) {
			canvas!!.drawColor(0, PorterDuff.Mode.CLEAR)
			for (textGlyph in glyphQueue) {
				textPaint.textSize = textGlyph.size
				textPaint.color = textGlyph.color
				textPaint.alpha = textGlyph.alpha
				canvas!!.drawText(
					textGlyph.text,
					textGlyph.x - scrollX,
					textGlyph.y - scrollY,
					textPaint
				)
			}
			if (System.currentTimeMillis() - lastUpdateTime > animator!!.duration) {
				lastUpdateTime = System.currentTimeMillis()
				waiting = false
				animator!!.start()
			}
		} else {
			// Same check as in drawStatic, plus every character revealed. The scroll values shift
			// the queue into the smaller bitmap; for example, widthOverride 500 and boxWidth 300
			// give scrollX 100.
			if (!layoutCached
				&& animator != null
				&& textPaint.textSize == animator!!.fontSize
				&& (textPaint.color and 16777215) == (16777215 and animator!!.color)
				&& textPaint.alpha == animator!!.alpha
				&& offsetX == animator!!.offsetX
				&& offsetY == animator!!.offsetY
				&& animator!!.isFinished
				&& charIndex == text.length
			) {
				layoutCached = true
				animationDone = false
				scrollX = (widthOverride - boxWidth) / 2.0f
				scrollY = (heightOverride - boxHeight) / 2.0f
				recreateBitmap(boxWidth, boxHeight)
			}
			canvas!!.drawColor(0, PorterDuff.Mode.CLEAR)
			for (textGlyph in glyphQueue) {
				textPaint.textSize = textGlyph.size
				textPaint.color = textGlyph.color
				textPaint.alpha = textGlyph.alpha
				canvas!!.drawText(
					textGlyph.text,
					textGlyph.x - scrollX,
					textGlyph.y - scrollY,
					textPaint
				)
			}
			if (charIndex >= text.length) {
				return
			}
			// The current glyph is painted with the live tweened size, color and alpha.
			textPaint.textSize = fontSize.toFloat().coerceAtLeast(0.0f)
			textPaint.color = color
			textPaint.alpha = paintAlpha
			var targetSize = this.fontSize
			if (animator != null) {
				targetSize = animator!!.fontSize.toInt()
			}
			var penX = cursorX + 0.0f
			// On the first line cursorY still holds the box top, so the baseline moves down one
			// targetSize. Later it already holds a baseline. Example: 125 becomes 225 with
			// targetSize 100.
			var penY = if (cursorY == ((heightOverride - boxHeight) / 2.0f).toInt().toFloat()) {
				cursorY + 0.0f + targetSize
			} else {
				cursorY
			}
			var substring = text.substring(charIndex, charIndex + 1)
			if (substring == "\n") {
				substring = ""
			} else if (lineBreaks.contains(glyphIndexAt(charIndex))) {
				lineIndex++
				if (penX > ((widthOverride - boxWidth) / 2.0f).toInt().toFloat()) {
					penX = ((widthOverride - boxWidth) / 2.0f).toInt().toFloat()
					penY += (animator!!.spacing + 1.0f) * targetSize
					cursorX = penX
					cursorY = penY
				}
				if (substring == "\n") {
					substring = ""
				}
			}
			// Returns without advancing once the pen is more than one line below the box bottom.
			if (penY - targetSize * (1.0f + animator!!.spacing) > (boxHeight + (heightOverride - boxHeight) / 2.0f).toInt()) {
				return
			}
			when (alignment) {
				0 -> {
					// The integer half-difference keeps a growing glyph centered on its final
					// cell. Example: targetSize 100 and fontSize 40 shift x by +30 and y by −30.
					canvas!!.drawText(
						substring,
						((offsetX + penX) + (targetSize / 2) - (fontSize / 2)),
						((offsetY + penY) - (targetSize / 2) + (fontSize / 2)),
						textPaint
					)
				}

				1 -> {
					canvas!!.drawText(
						substring,
						((offsetX + penX) + (targetSize / 2) - (fontSize / 2) + (rightPaddingList[lineIndex] / 2.0f)),
						((offsetY + penY) - (targetSize / 2) + (fontSize / 2)),
						textPaint
					)
				}

				2 -> {
					canvas!!.drawText(
						substring,
						((offsetX + penX) + (targetSize / 2) - (fontSize / 2) + rightPaddingList[lineIndex]),
						((offsetY + penY) - (targetSize / 2) + (fontSize / 2)),
						textPaint
					)
				}
			}
			// When the tweens finish, the glyph is committed to the queue with the animator's end
			// values, and the wait for the next glyph begins.
			if (animator!!.isFinished && animator!!.playCount >= 0) {
				animator!!.playCount--
				waiting = true
				textPaint.textSize = animator!!.fontSize
				val glyphX = when (alignment) {
					0 -> {
						(this.offsetX + penX + (targetSize / 2) - (fontSize / 2))
					}

					1 -> {
						(this.offsetX + penX + (targetSize / 2) - (fontSize / 2) + (rightPaddingList[lineIndex] / 2.0f))
					}

					2 -> {
						(this.offsetX + penX + (targetSize / 2) - (fontSize / 2) + rightPaddingList[lineIndex])
					}
					else -> 0.0f
				}
				glyphQueue.offer(
					TextGlyph(
						substring,
						glyphX,
						penY + animator!!.offsetY,
						animator!!.fontSize,
						animator!!.color,
						animator!!.alpha
					)
				)
				// drawFrame restamps the time on the next frame, so the wait counts from there.
				lastUpdateTime = 0L
				charIndex++
				fontSize = defaultFontSize
				// The pen advances by charSpacing plus the glyph width measured at the animator's
				// final size, which is set above.
				cursorX = penX + (animator!!.charSpacing * textPaint.textSize + textPaint.measureText(substring))
				cursorY = penY
			}
		}
	}

	// Number of non-newline chars before index, which is the glyph index used by lineBreaks.
	private fun glyphIndexAt(index: Int): Int {
		// Example: for "a\nb", index 2 gives 1. Each call scans from the start of the text.
		var count = 0
		for (i in 0 until index) {
			if (text[i] != '\n') {
				count++
			}
		}
		return count
	}

	/**
	 * Advances the tweens to now, then draws in the mode the animator selects. It needs a non-null
	 * animator, because it synchronizes on it.
	 */
	private fun drawFrame() {
		if (lastUpdateTime == 0L) {
			lastUpdateTime = System.currentTimeMillis()
		}
		synchronized(animator!!) {
			if (animator != null) {
				animator!!.update(System.currentTimeMillis())
				if (animator!!.mode == 1) {
					drawStatic()
				} else {
					drawAnimated()
				}
			}
		}
	}

	fun startAnimation() {
		if (animator != null) {
			animator!!.start()
		}
	}

	fun setAlignment(alignment: Int) {
		this.alignment = alignment
	}

	/**
	 * Deferred until the next draw. animate true replays the base animator, and false jumps
	 * straight to its end values.
	 */
	fun setText(text: String, animate: Boolean) {
		pendingText = text
		textChanged = animate
		textDirty = true
	}

	/**
	 * Replaces the base animator and schedules an animated reset with the pending text. The
	 * running animator stays in use until that reset.
	 */
	fun setAnimator(animator: TextAnimator) {
		animator.attach(this)
		baseAnimator = animator
		setText(pendingText, true)
		EffectsLogger.debug("TextElement", "current text: $text")
		EffectsLogger.debug("TextElement", "current tempText: $pendingText")
	}

	fun setCallback(@Suppress("unused") textCallback: TextCallback?) {
	}

	/**
	 * The tween's float value is truncated toward zero.
	 */
	override fun applyAlpha(alpha: Float) {
		paintAlpha = alpha.toInt()
	}

	override fun init() {
	}

	/**
	 * Applies any pending reset, draws the frame into the bitmap, uploads the whole bitmap into
	 * the bound texture and draws the quad. GL state is set up for visible elements and restored
	 * afterwards.
	 */
	override fun draw(shaderProgram: ShaderProgram, textureModel: TextureCache) {
		super.draw(shaderProgram, textureModel)
		if (textDirty) {
			textDirty = false
			resetText()
		}
		synchronized(bitmap!!) { drawFrame() }
		if (isVisible()) {
			GLES20.glDisable(GLES20.GL_DEPTH_TEST)
			GLES20.glEnable(GLES20.GL_BLEND)
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
		} else {
			GLES20.glDisable(GLES20.GL_BLEND)
		}
		shaderProgram.begin()
		shaderProgram.setUniformFloat("u_alpha", getOpacity())
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
		texture!!.bind()
		synchronized(bitmap!!) { GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0) }
		if (mesh != null) {
			mesh!!.draw()
		}
		shaderProgram.end()
		if (isVisible()) {
			GLES20.glDisable(GLES20.GL_BLEND)
			GLES20.glEnable(GLES20.GL_DEPTH_TEST)
		}
	}

	fun setTextColor(color: Int) {
		this.color = color
	}

	/**
	 * Has to be called before draw, because it supplies the texture and builds the first bitmap
	 * and layout.
	 */
	override fun prepareShader(program: ShaderProgram, textureModel: TextureCache) {
		this.shaderProgram = program
		this.textureModel = textureModel
		texture = textureModel.getTexture2D(spriteId)
		initBitmap()
		isAttached = true
	}

	/**
	 * Called by IntTween, and sets both the current size and the size restored after each animated
	 * glyph.
	 */
	override fun applyFontSize(size: Int) {
		fontSize = size
		defaultFontSize = size
	}

	fun setListener(listener: MeasureListener?) {
		sizeListener = listener
	}

	/**
	 * Acts as a lower bound in layoutText until resetText zeroes it.
	 */
	fun setMaxLineHeight(height: Int) {
		maxLineHeight = height.toFloat()
	}

	/**
	 * Rebuilds the mesh at the full override size and restarts the animator. The bitmap is left as
	 * it is.
	 */
	override fun resize(width: Int, height: Int) {
		super.resize(width, height)
		if (mesh != null) {
			mesh!!.dispose()
		}
		mesh = TextureQuad(true, widthOverride, heightOverride).also {
			if (shaderProgram != null) {
				val shaderProgram = shaderProgram!!
				it.setAttributes(
					shaderProgram.getAttributeLocation("a_position"),
					shaderProgram.getAttributeLocation("a_texCoord")
				)
			}
		}
		if (animator != null) {
			animator!!.start()
		}
	}

	fun setTypeface(typeface: Typeface?) {
		this.typeface = typeface
	}

	override fun getRenderType(): Sprite.RenderType {
		return Sprite.RenderType.TEXTURE
	}

	/**
	 * Frees the texture, bitmap and mesh, clears layout state and finishes the tweens of all three
	 * animators.
	 */
	override fun dispose() {
		textureModel?.releaseTexture(spriteId)
		texture?.dispose()
		bitmap?.recycle()
		bitmap = null
		canvas = null
		mesh?.dispose()
		glyphQueue.clear()
		lineBreaks.clear()
		rightPaddingList.clear()
		if (animator != null) {
			animator!!.release()
		}
		if (baseAnimator != null) {
			baseAnimator!!.release()
		}
		idleAnimator.release()
		textPaint.clearShadowLayer()
		isAttached = false
		isActive = true
	}

	/**
	 * Snapshot of a revealed glyph in full-bitmap coordinates.
	 */
	class TextGlyph(
		val text: String,
		val x: Float,
		val y: Float,
		val size: Float,
		val color: Int,
		val alpha: Int,
	)

	/**
	 * Holds layout spacing and reveal timing. Getters fall back to the attached element's values
	 * when no tween is set.
	 */
	class TextAnimator {
		var spacing = 0.0f
			private set
		var charSpacing = 0.0f
			private set
		var duration = 0L
			private set
		var playCount = 0

		// 1 draws the whole text at once, 0 draws it glyph by glyph
		var mode = 1
			private set

		private var alphaTween: FloatTween? = null
		private var sizeTween: IntTween? = null
		private var element: TextElement? = null

		/**
		 * The element becomes the target of the tweens on each start.
		 */
		private fun attachTargets() {
			val element = element ?: return
			if (alphaTween != null) {
				alphaTween!!.addTargetLocked(element)
			}
			if (sizeTween != null) {
				sizeTween!!.addTargetLocked(element)
			}
		}

		fun attach(element: TextElement?) {
			this.element = element
		}

		fun release() {
			if (alphaTween != null) {
				alphaTween!!.finish()
			}
			if (sizeTween != null) {
				sizeTween!!.finish()
			}
			alphaTween = null
			sizeTween = null
		}

		fun withAlphaTween(tween: FloatTween?): TextAnimator {
			alphaTween = tween
			return this
		}

		fun withDuration(duration: Long): TextAnimator {
			this.duration = duration
			return this
		}

		fun withSizeTween(tween: IntTween?): TextAnimator {
			sizeTween = tween
			return this
		}

		/**
		 * Returns the size tween's end value even while the tween is running, so layout uses the
		 * final size. An end value of 0 falls back to the element's size.
		 */
		val fontSize: Float
			get() = if (sizeTween != null) {
				if (sizeTween!!.end == 0.0f) {
					element!!.fontSize.toFloat()
				} else {
					sizeTween!!.end
				}
			} else {
				element!!.fontSize.toFloat()
			}

		fun withMode(mode: Int): TextAnimator {
			// Any value other than 0 selects mode 1.
			this.mode = if (mode == 0) 0 else 1
			return this
		}

		val alpha: Int
			get() = if (alphaTween != null) {
				alphaTween!!.end.toInt()
			} else {
				element!!.paintAlpha
			}

		/**
		 * Color and offsets are read from the element, so those comparisons in the cache checks
		 * compare the element with itself.
		 */
		val color: Int
			get() = element!!.color

		val offsetX: Float
			get() = element!!.offsetX

		val offsetY: Float
			get() = element!!.offsetY

		// Stops the tweens and copies their end values into the element.
		fun applyValues() {
			if (alphaTween != null) {
				alphaTween!!.finish()
			}
			if (sizeTween != null) {
				sizeTween!!.finish()
			}
			if (element != null) {
				element!!.fontSize = fontSize.toInt()
			}
			if (element != null) {
				element!!.color = color
			}
			if (element != null) {
				element!!.paintAlpha = alpha
			}
			if (element != null) {
				element!!.offsetX = offsetX
			}
			if (element != null) {
				element!!.offsetY = offsetY
			}
		}

		fun start() {
			attachTargets()
			if (alphaTween != null) {
				alphaTween!!.start()
			}
			if (sizeTween != null) {
				sizeTween!!.start()
			}
			val element = element
			if (element != null && !element.animationDone) {
				element.animationDone = true
			}
		}

		fun update(currentTimeMillis: Long) {
			if (alphaTween != null) {
				alphaTween!!.update(currentTimeMillis)
			}
			if (sizeTween != null) {
				sizeTween!!.update(currentTimeMillis)
			}
		}

		val isFinished: Boolean
			get() {
				// A missing tween counts as finished, so an animator without tweens is always
				// finished.
				val alphaFinished = alphaTween == null || alphaTween!!.state == 3
				val sizeFinished = sizeTween == null || sizeTween!!.state == 3
				return alphaFinished && sizeFinished
			}

		open class FloatTween(
			private val start: Float = 0.0f,
			val end: Float = 0.0f,
			duration: Long,
			interpolator: Interpolator = LinearInterpolator(),
		) : InterpolatedAnimator() {

			private var delta: Float

			init {
				this.interpolator = interpolator
				this.duration = duration
				delta = end - start
			}

			/**
			 * Interpolates linearly between start and end. Example: 0→255 at fraction 0.5 gives
			 * 127.5, which applyAlpha truncates to 127.
			 */
			override fun applyValue(fraction: Float) {
				for (target in targets) {
					(target as AlphaTarget).applyAlpha(this.start + delta * fraction)
				}
			}

			override fun computeDelta() {
				delta = end - start
			}
		}

		open class IntTween(
			private val start: Float = 0.0f,
			val end: Float = 0.0f,
			duration: Long,
			interpolator: Interpolator = LinearInterpolator(),
		) : InterpolatedAnimator() {

			private var delta: Float

			init {
				this.interpolator = interpolator
				this.duration = duration
				delta = end - start
			}

			/**
			 * The size is truncated to an Int. Example: 20→80 at fraction 0.25 gives 35.
			 */
			override fun applyValue(fraction: Float) {
				for (target in targets) {
					(target as FontSizeTarget).applyFontSize((this.start + delta * fraction).toInt())
				}
			}

			override fun computeDelta() {
				delta = end - start
			}
		}
	}

	interface TextCallback
	/**
	 * Receives the widest line and the total height after every layout.
	 */
	interface MeasureListener {
		fun onMeasured(width: Float, height: Float)
	}
}
