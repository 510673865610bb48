/*
 * Holds stateless OpenGL ES 2.0 helpers that must run on a thread with a current GL context. They
 * compile shaders and link a program, create empty or bitmap-backed 2D textures, read shader text
 * from assets, and point a two-float vertex attribute at a buffer. Failures return 0, the GL "no
 * object" name, and are logged, and checkGlError drains pending GL errors after most calls. A
 * typical order is readAssetText for the sources, then buildProgram, then bindVertexAttribute with
 * the returned program.
 */
package app.common

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.util.Log
import java.io.IOException
import java.nio.FloatBuffer

object GlUtil {
/**
 * Returns the program name, or 0 if either shader fails or the program cannot be created. The
 * vertex shader is built first.
 */
fun buildProgram(vertexShaderSource: String?, fragmentShaderSource: String?): Int {
    val vertexShader: Int = buildShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource)
    if (vertexShader == 0) {
        Log.e("GLUtil", "buildProgram: Can't build vertex shader.")
        return 0
    }
    val fragmentShader: Int = buildShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource)
    if (fragmentShader == 0) {
        Log.e("GLUtil", "buildProgram: Can't build fragment shader.")
        // The vertex shader is deleted here because it was already created.
        GLES20.glDeleteShader(vertexShader)
        return 0
    }
    val program: Int = GLES20.glCreateProgram()
    checkGlError("glCreateProgram")
    if (program == 0) {
        Log.e("GLUtil", "buildProgram: Can't create program.")
        return 0
    }
    GLES20.glAttachShader(program, vertexShader)
    checkGlError("glAttachVertexShader")
    GLES20.glAttachShader(program, fragmentShader)
    checkGlError("glAttachFragmentShader")
    GLES20.glLinkProgram(program)
    checkGlError("glLinkProgram")
    return program
}

/**
 * Returns a compiled shader name, or 0 after logging the compiler info log and deleting the failed
 * shader.
 */
fun buildShader(type: Int, shaderSource: String?): Int {
    val shader: Int = GLES20.glCreateShader(type)
    checkGlError("glCreateShader")
    if (shader == 0) {
        Log.e("GLUtil",
            "buildShader: Can't create shader which type is $type shaderSource is \n $shaderSource."
        )
        return 0
    }
    GLES20.glShaderSource(shader, shaderSource)
    checkGlError("glShaderSource")
    GLES20.glCompileShader(shader)
    checkGlError("glCompileShader")
    // glGetShaderiv writes into an array at an offset, so a one-slot array receives the status.
    val compiled = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
    checkGlError("glGetShaderiv")
    if (compiled[0] == 0) {
        Log.e("GLUtil", GLES20.glGetShaderInfoLog(shader))
        GLES20.glDeleteShader(shader)
        return 0
    }
    return shader
}

fun isGles32Supported(): Boolean {
    val version = IntArray(2)
    // Major goes into slot 0 and minor into slot 1. For example, 3.2 yields true and 3.1 yields
    // false.
    GLES20.glGetIntegerv(GLES30.GL_MAJOR_VERSION, version, 0)
    GLES20.glGetIntegerv(GLES30.GL_MINOR_VERSION, version, 1)
    if (version[0] >= 3 && version[1] >= 2) {
        return true
    }
    return false
}

fun checkGlError(glOperation: String) {
    var error: Int
    // GL can hold several error flags at once, so this loops until GL_NO_ERROR and logs each flag
    // with the operation label.
    while ((GLES20.glGetError().also { error = it }) != GLES20.GL_NO_ERROR) {
        Log.e("GLUtil", "$glOperation: glError $error")
    }
}

/**
 * Creates an RGBA texture of the given size with unset contents, linear filtering and repeat
 * wrapping. Returns its name, or 0 if generation fails.
 */
fun createTexture(width: Int, height: Int): Int {
    val textureObjectIds = intArrayOf(0)
    GLES20.glGenTextures(1, textureObjectIds, 0)
    checkGlError("glGenTextures: " + textureObjectIds[0])
    val textureId = textureObjectIds[0]
    if (textureId == 0) {
        LogUtils.error("GLUtil", "initTexture fail.")
        return 0
    }
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
    checkGlError("glBindTexture: $textureId")
    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT)
    // A null pixel source only allocates storage at 4 bytes per texel, so 1080 by 2400 reserves
    // 10,368,000 bytes.
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,
        0,
        GLES20.GL_RGBA,
        width,
        height,
        0,
        GLES20.GL_RGBA,
        GLES20.GL_UNSIGNED_BYTE,
        null
    )
    // Unbinding leaves GL_TEXTURE_2D with no texture bound when this returns.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    checkGlError("glUnBindTexture: $textureId")
    return textureId
}

/**
 * Returns 0 for a recycled bitmap. Otherwise it uploads the bitmap with clamped, linear sampling
 * and leaves the new texture bound.
 */
fun createTextureFromBitmap(bitmap: Bitmap): Int {
    val textures = IntArray(1)
    if (!bitmap.isRecycled) {
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        return textures[0]
    }
    return 0
}

fun readAssetText(context: Context, filename: String): String {
    val b = StringBuilder()
    var errMsg: String? = null
    try {
        // A "\n" follows every line, so a file without a final newline gains one.
        context.assets.open(filename)?.bufferedReader(Charsets.UTF_8)
            ?.use { rd -> rd.lineSequence().forEach { line -> b.append(line).append("\n") } }
    } catch (e: IOException) {
        errMsg = "internal: "
    } catch (notFound: Resources.NotFoundException) {
        errMsg = "Asset not found: $filename,error:$notFound"
    }
    // On failure this logs the message and returns whatever text was read so far, which may be
    // empty.
    if (errMsg != null) {
        Log.e("GLUtil", errMsg)
    }
    return b.toString()
}

fun bindVertexAttribute(program: Int, attrName: String, floatBuffer: FloatBuffer) {
    val position: Int = GLES20.glGetAttribLocation(program, attrName)
    checkGlError("glGetAttribLocation")
    GLES20.glEnableVertexAttribArray(position)
    checkGlError("glEnableVertexAttribArray")
    // Two floats per vertex with a stride of 8 bytes means tightly packed x,y pairs, read from the
    // buffer's current position.
    GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, floatBuffer)
    checkGlError("glVertexAttribPointer")
}
}
