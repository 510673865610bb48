/*
 * Converts a GIF drawable's buffer to a byte array through ByteBuffers and returns it in a
 * ByteArrayResource. The options are not used.
 */
package image.transcode;

import bytes.ByteArrayResource;

import gif.GifImageDrawable;

import options.LoadOptions;

import resource.ResourceHandle;

import utils.ByteBuffers;

public class GifBytesTranscoder implements ResourceTranscoder<GifImageDrawable, byte[]> {
    @Override
    public ResourceHandle<byte[]> transcode(ResourceHandle<GifImageDrawable> resource, LoadOptions options) {
        return new ByteArrayResource(ByteBuffers.toBytes(resource.get().getBuffer()));
    }
}
