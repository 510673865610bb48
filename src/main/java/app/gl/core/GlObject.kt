package app.gl.core

/**
 * Minimal methods necessary to support different opengl types.
 */
@Suppress("PropertyName")
interface GlObject {
	/**
	 * True when this Object is in an operable state: it holds a GL handle (-1 marks none).
	 */
	val isReady:Boolean
		get() = handle != -1

	val isDeleted:Boolean
		get() = !isReady

	/**
	 * OpenGL handle identifying the underlying GL object.
	 */
	val handle:Int

	/**
	 * No object here keeps its buffer mapped; a program is linked once it holds a handle.
	 */
	val isMapped:Boolean
		get() = false

	val isLinked:Boolean
		get() = isProgram && isReady

	/**
	 * The is* checks compare [type] with ObjectTypes, so any other string makes all four false.
	 */
	val isVAO:Boolean
		get() = type == ObjectTypes.TYPE_VERTEX_ARRAY
	val type:String
	val name:String

	val isBuffer:Boolean
		get() = type == ObjectTypes.TYPE_BUFFER

	val isProgram:Boolean
		get() = type == ObjectTypes.TYPE_PROGRAM

	val isTexture:Boolean
		get() = type == ObjectTypes.TYPE_TEXTURE

	/**
	 * Type names reported by [type].
	 */
	object ObjectTypes {
		/**
		 * Matched by string value, so implementations must return these exact constants from
		 * [type].
		 */
		const val TYPE_VERTEX_ARRAY:String = "vao"
		const val TYPE_TEXTURE:String = "texture"
		const val TYPE_BUFFER:String = "buffer"
		const val TYPE_PROGRAM:String = "program"
	}
}
