/*
 * Tracks named GL objects (buffers, shader programs, textures, vertex arrays and framebuffer
 * render targets) and defers their GL creation and deletion into per-kind queues. The create,
 * update and release calls only register or unregister the object in a name map and enqueue it, so
 * they can run on any thread under a single lock. drainQueues, which only the thread that called
 * init may run, then performs the actual GL work through the worker helpers and hands handles back
 * to the queued objects. init must therefore be called once before drainQueues, and, when
 * validating, before any create or release call.
 */
package app.gl.core

import android.graphics.Bitmap
import android.opengl.GLES32
import java.nio.Buffer
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.atomic.AtomicReference

/**
 * Queues GL resource creation and disposal; the queues are processed by [drainQueues] on the thread
 * that called [init]. When [validate] is set, every change is processed at once on the calling thread.
 */
class GlResourceManager(private val validate: Boolean): ResourceLookup<GlObject> {

  /**
   * Bundles the helpers that issue the actual GL calls; each upload and destroy step goes through
   * one of these.
   */
  private data class Workers(
      val texture: TextureUploader = TextureUploader(),
      val buffer: BufferOps = BufferOps(),
      val program: ShaderProgramOps = ShaderProgramOps(),
      val vertexArray: VertexArrayManager = VertexArrayManager(),
      val renderTarget: GlTools = GlTools()
  )

  /**
   * One FIFO queue per resource kind; the class keeps two instances, one for objects awaiting
   * upload and one for objects awaiting deletion.
   */
  private data class QueueGroup(
      val textures: Queue<Bindable> = LinkedList(),
      val buffers: Queue<HandleHolder> = LinkedList(),
      val programs: Queue<PendingProgram> = LinkedList(),
      val vertexArrays: Queue<Bindable2> = LinkedList(),
      val textureRenderTargets: Queue<PendingRenderTarget> = LinkedList()
  )

  /**
   * Built explicitly instead of using the defaults so the texture uploader can be switched to
   * DIRECT mode.
   */
  private val workers: Workers = Workers(
      TextureUploader().apply { uploadMode = TextureUploader.UploadMode.DIRECT },
      BufferOps(),
      ShaderProgramOps(),
      VertexArrayManager(),
      GlTools()
  )
  private val pendingQueues = QueueGroup()
  private val disposalQueues = QueueGroup()
  /**
   * Names are unique across all kinds together, since checkNameFree looks up every entry
   * regardless of its type.
   */
  private val resources = mutableMapOf<String, GlObject>()
  /**
   * Guards the map and both queue groups; the create and release calls also run drainQueues inside
   * this lock, which works because JVM monitors are reentrant.
   */
  private val lock = Any()
  /**
   * Set exactly once by init through compareAndSet; a null value means init has not run yet.
   */
  private val initThread = AtomicReference<Thread>()

  /**
   * Handles at most one entry per call and does nothing on an empty queue; drainQueues loops until
   * the queue is empty.
   */
  private fun uploadPendingBuffer() {
    val swap = pendingQueues.buffers.poll()
    if(swap != null) {
      swap.setHandle(workers.buffer.createBuffer(swap.parameters.size, swap.data, BufferOps.BufferUsage(target =  swap.parameters.target, usage = swap.parameters.usage)))
    }
  }

  private fun uploadPendingProgram() {
    val swap = pendingQueues.programs.poll()
    if(swap != null) {
      // The shader objects are deleted once the program has been linked, so only the program
      // handle is stored on the pending object.
      val vs = workers.program.compileShader(GLES32.GL_VERTEX_SHADER, swap.vertexSource)
      val fs = workers.program.compileShader(GLES32.GL_FRAGMENT_SHADER, swap.fragmentSource)
      val pg = workers.program.linkProgram(vs, fs)
      workers.program.deleteShader(vs)
      workers.program.deleteShader(fs)
      swap.setHandle(pg)
    }
  }

  private fun uploadPendingTexture() {
    val swap = pendingQueues.textures.poll()
    if(swap != null) {
      // Passes the object's current handle along with its bitmap and settings, then stores the id
      // the uploader returns.
      swap.setTextureId(workers.texture.upload(swap.handle, swap.bitmap, TextureUploader.TextureUsage(swap.parameters.target,
          swap.parameters.mipmap, swap.parameters.border, swap.parameters.magFilter, swap.parameters.minFilter,
          swap.parameters.wrapR, swap.parameters.wrapS, swap.parameters.wrapT)))
    }
  }

  private fun uploadPendingRenderTarget() {
    val swap = pendingQueues.textureRenderTargets.poll()
    if(swap != null) {
      // A single call creates both the framebuffer and its render texture, and both ids are stored
      // on the object.
      val target = workers.renderTarget.createTargetHandles(swap.parameters.width, swap.parameters.height, swap.parameters.pixelConfig)
      swap.setIds(target.frameBuffer, target.renderTexture)
    }
  }

  private fun uploadPendingVertexArray() {
    val swap = pendingQueues.vertexArrays.poll()
    if(swap != null) {
      // Reads the object's buffer list at upload time, so the buffers' handles are whatever they
      // hold at that moment.
      swap.setHandle(workers.vertexArray.bindBuffers(swap.getBuffers()))
    }
  }

  private fun checkInitThread() {
    // Throws both when init has never run and when the caller is on a thread other than the one
    // that ran init.
    val ref = initThread.get() ?: throw IllegalStateException("Not init, call init before using")
    if(Thread.currentThread() != ref) {
      throw IllegalStateException("Must run on init Thread")
    }
  }

  private fun checkNameFree(name: String) {
    val exist = resources[name]
    if(exist != null) {
      throw IllegalArgumentException("Resource conflicted, already has ${exist.type} resource named '${name}'")
    }
  }

  /**
   * When validating, any create, update or release made from a thread other than the init thread
   * throws here, after the map and queues have already been changed.
   */
  private fun flushIfValidating() {
    if(validate) {
      checkInitThread()
      drainQueues()
    }
  }

  /**
   * The returned object receives its GL handle only when drainQueues processes the buffer queue.
   */
  fun createBuffer(name: String, data: Buffer, parameters: GpuBuffer.Parameters): GpuBuffer {
    return synchronized(lock) {
      checkNameFree(name)
      val pending = GpuBufferImpl(name, data, parameters)
      resources[name] = pending
      pendingQueues.buffers.offer(pending)
      flushIfValidating()
      pending
    }
  }

  fun createProgram(name: String, vertexShader: String, fragmentShader: String, parameters: GpuProgram.ProgramParameters): GpuProgram {
    return synchronized(lock) {
      checkNameFree(name)
      val pending = GpuProgramImpl(name, vertexShader, fragmentShader, parameters, workers.program)
      resources[name] = pending
      pendingQueues.programs.offer(pending)
      flushIfValidating()
      pending
    }
  }

  fun createTexture(name: String, bitmap: Bitmap, parameters: Texture2.Parameters): Texture2 {
    return synchronized(lock) {
      checkNameFree(name)
      val pending = BitmapTexture(name, bitmap, parameters)
      resources[name] = pending
      pendingQueues.textures.offer(pending)
      flushIfValidating()
      pending
    }
  }

  fun createRenderTarget(name: String, parameters: RenderTarget.Parameters): RenderTarget {
    return synchronized(lock) {
      checkNameFree(name)
      val pending = FboRenderTarget(name, parameters, workers.renderTarget)
      resources[name] = pending
      pendingQueues.textureRenderTargets.offer(pending)
      flushIfValidating()
      pending
    }
  }

  /**
   * The given buffers are kept by the vertex array object and read back through getBuffers when it
   * is uploaded.
   */
  fun createVertexArray(name: String, buffers: List<GpuBuffer>): VertexArrayObject {
    return synchronized(lock) {
      checkNameFree(name)
      val pending = VertexArrayImpl(name, buffers)
      resources[name] = pending
      pendingQueues.vertexArrays.offer(pending)
      flushIfValidating()
      pending
    }
  }

  override fun get(key: String): GlObject? {
    return synchronized(lock) { resources[key] }
  }

  /**
   * The typed lookups return null when the name holds a different kind. For example, if "quad" is
   * a GpuBuffer, textureLookup.get("quad") gives null and bufferLookup.get("quad") returns it.
   */
  private val textureLookup = object : ResourceLookup<Texture2> {

    override fun get(key: String): Texture2? {
      return resources[key] as? Texture2
    }
  }

  private val bufferLookup = object : ResourceLookup<GpuBuffer> {

    override fun get(key: String): GpuBuffer? {
      return resources[key] as? GpuBuffer
    }
  }

  private val programLookup = object : ResourceLookup<GpuProgram> {

    override fun get(key: String): GpuProgram? {
      return resources[key]  as? GpuProgram
    }
  }

  private val vertexArrayLookup = object : ResourceLookup<VertexArrayObject> {

    override fun get(key: String): VertexArrayObject? {
      return resources[key] as? VertexArrayObject
    }
  }

  val renderTargetLookup = object : ResourceLookup<RenderTarget> {
    override fun get(key: String): RenderTarget? {
      return resources[key]  as? RenderTarget
    }
  }

  /**
   * A second call throws even when it comes from the same thread.
   */
  fun init() {
    if(!initThread.compareAndSet(null, Thread.currentThread())) {
      throw IllegalStateException("GLResourceManager can't init again")
    }
  }

  // For each resource kind, pending disposals are processed before pending uploads.
  fun drainQueues() {
    // The kinds are processed in the order programs, buffers, textures, vertex arrays, render
    // targets. Because buffers come before vertex arrays, a vertex array queued in the same drain
    // gets buffers that already hold their handles.
    checkInitThread()
    // The lock is held for the whole drain, so create and release calls from other threads wait
    // until it ends.
    synchronized(lock) {
    while (!disposalQueues.programs.isEmpty()){
      destroyProgram()
    }

    while (!pendingQueues.programs.isEmpty()) {
      uploadPendingProgram()
    }

    while (!disposalQueues.buffers.isEmpty()) {
      destroyBuffer()
    }

    while (!pendingQueues.buffers.isEmpty()) {
      uploadPendingBuffer()
    }

    while (!disposalQueues.textures.isEmpty()) {
      destroyTexture()
    }

    while (!pendingQueues.textures.isEmpty()) {
      uploadPendingTexture()
    }

    while (!disposalQueues.vertexArrays.isEmpty()) {
      destroyVertexArray()
    }

    while (!pendingQueues.vertexArrays.isEmpty()) {
      uploadPendingVertexArray()
    }

    while (!disposalQueues.textureRenderTargets.isEmpty()) {
      destroyRenderTarget()
    }

    while (!pendingQueues.textureRenderTargets.isEmpty()) {
      uploadPendingRenderTarget()
    }
    }
  }

  /**
   * Releases whatever entry the map yields first, chosen by its kind, and repeats until the map is
   * empty. An empty map exits after one pass because firstOrNull returns null. Without validation,
   * the released objects stay in the disposal queues until the next drainQueues.
   */
  fun releaseAllResources() {
    synchronized(lock) {
      do {
        resources.values.firstOrNull()?.apply {
          when {
            isProgram -> releaseProgram(name)
            isBuffer -> releaseBuffer(name)
            isTexture -> releaseTexture(name)
            isVAO -> releaseVertexArray(name)
            this is PendingRenderTarget -> releaseRenderTarget(name)
          }
        }
      } while (!resources.values.isEmpty())
      if(validate) {
        while (!disposalQueues.programs.isEmpty()){
          destroyProgram()
        }

        while (!disposalQueues.buffers.isEmpty()) {
          destroyBuffer()
        }

        while (!disposalQueues.textures.isEmpty()) {
          destroyTexture()
        }

        while (!disposalQueues.vertexArrays.isEmpty()) {
          destroyVertexArray()
        }
      }
    }

  }

  /**
   * Also removes the object from the pending queue, then deletes the GL buffer and marks the
   * handle as -1.
   */
  private fun destroyBuffer() {
    disposalQueues.buffers.poll()?.apply {
      pendingQueues.buffers.remove(this)
      workers.buffer.deleteBuffer(this.handle)
      this.setHandle(-1)
    }
  }

  private fun destroyProgram() {
    disposalQueues.programs.poll()?.apply {
      pendingQueues.programs.remove(this)
      workers.program.deleteProgram(this.handle)
      this.setHandle(-1)
    }
  }

  /**
   * Unlike the other kinds, a destroyed texture's id is reset to 0, not -1.
   */
  private fun destroyTexture() {
    disposalQueues.textures.poll()?.apply {
      pendingQueues.textures.remove(this)
      workers.texture.deleteTexture(this.handle)
      this.setTextureId(0)
    }
  }

  private fun destroyVertexArray() {
    disposalQueues.vertexArrays.poll()?.apply {
      pendingQueues.vertexArrays.remove(this)
      workers.vertexArray.deleteVertexArray(this.handle)
      this.setHandle(-1)
    }
  }

  /**
   * Deletes the framebuffer through the object's handle and resets both stored ids to -1.
   */
  private fun destroyRenderTarget() {
    disposalQueues.textureRenderTargets.poll()?.apply {
      pendingQueues.textureRenderTargets.remove(this)
      workers.renderTarget.deleteFramebuffer(this.handle)
      this.setIds(-1, -1)
    }
  }

  /**
   * The name is removed from the map before the type check, so a name that holds some other kind
   * is dropped from the map and the call still returns false. A missing name also returns false.
   */
  fun releaseBuffer(name: String): Boolean {
    return synchronized(lock) {
      resources.remove(name)?.let {
        it as? HandleHolder
      }?.let {
        pendingQueues.buffers.remove(it)
        // Only objects with isAllocated set are queued for GL deletion; any other object is only removed
        // from the map and the pending queue. The contains check keeps a handle from being deleted
        // twice.
        if(it.isAllocated()) {
          if(!disposalQueues.buffers.contains(it)) {
            disposalQueues.buffers.offer(it)
          }
        }
        flushIfValidating()
        true
      } ?: false
    }

  }

  fun releaseProgram(name: String): Boolean {
    return synchronized( lock) {
      resources.remove(name)?.let {
        it as? PendingProgram
      }?.let {
        // Same steps as releaseBuffer, applied to the program queues.
        pendingQueues.programs.remove(it)
        if(it.isAllocated()) {
          if(!disposalQueues.programs.contains(it)) {
            disposalQueues.programs.offer(it)
          }
        }
        flushIfValidating()
        true
      } ?: false
    }
  }

  fun releaseTexture(name: String): Boolean {
    return synchronized(lock) {
      resources.remove(name)?.let {
        it as? Bindable
      }?.let {
        pendingQueues.textures.remove(it)
        if(it.isAllocated()) {
          if(!disposalQueues.textures.contains(it)) {
            disposalQueues.textures.offer(it)
          }
        }
        flushIfValidating()
        true
      } ?: false
    }
  }

  /**
   * A render target is queued for deletion only if isAllocated reports true, following the same
   * steps as the other release calls.
   */
  fun releaseRenderTarget(name: String): Boolean {
    return synchronized(lock) {
      resources.remove(name)?.let {
        it as? PendingRenderTarget
      }?.let {
        pendingQueues.textureRenderTargets.remove(it)
        if(it.isAllocated()) {
          if(!disposalQueues.textureRenderTargets.contains(it)) {
            disposalQueues.textureRenderTargets.offer(it)
          }
        }
        flushIfValidating()
        true
      } ?: false
    }
  }

  fun releaseVertexArray(name: String): Boolean {
    return synchronized(lock) {
      resources.remove(name)?.let {
        it as? Bindable2
      }?.let {
        pendingQueues.vertexArrays.remove(it)
        if(it.isAllocated()) {
          if(!disposalQueues.vertexArrays.contains(it)) {
            disposalQueues.vertexArrays.offer(it)
          }
        }
        flushIfValidating()
        true
      } ?: false
    }
  }

  /**
   * If a texture with the same width and height already exists, its bitmap is replaced in place
   * and the object is queued for upload again only if it reports itself dirty. For example, a
   * 256x256 texture updated with another 256x256 bitmap keeps its object, while a 512x256 bitmap
   * releases it and creates a new texture under the same name. A name that holds a non-texture
   * resource reaches createTexture, and checkNameFree throws there.
   */
  fun updateTexture(name: String, bitmap: Bitmap, parameters: Texture2.Parameters) : Texture2 {
    return synchronized(lock) {
      val existing = resources[name] as? Bindable
      if(existing != null) {
        if(existing.bitmap.width == bitmap.width && existing.bitmap.height == bitmap.height) {
          existing.updateBitmap(bitmap)
          if(existing.isDirty()) {
            pendingQueues.textures.offer(existing)
            flushIfValidating()
          }
          existing
        } else {
          // The release frees the name first, so the createTexture call that follows passes
          // checkNameFree.
          releaseTexture(name)
          createTexture(name, bitmap, parameters)
        }
      } else {
        createTexture(name, bitmap, parameters)
      }
    }
  }
}
