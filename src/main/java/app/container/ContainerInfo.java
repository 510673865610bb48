package app.container;

import java.util.List;

/**
 * What a photo's XMP says about the media packed after it: the motion-photo tags (null or 0 where
 * a tag is absent) and the container's directory of items.
 */
public class ContainerInfo {
    public int type;
    public int motionPhotoFlag;
    public String motionPhotoVersion;
    public long motionPhotoPresentationTimestampUs;
    public long motionPhotoPrimaryPresentationTimestampUs;
    public String motionPhotoOwner;
    public Boolean motionPhotoEnable;
    public Boolean motionPhotoSoundEnable;
    public Integer motionPhotoEditorFlag;
    public Long motionPhotoVideoStart;
    public Long motionPhotoVideoEnd;
    public String hdrgmVersion;
    public int oLivePhotoVersion;
    public long videoLength;
    public List<ContainerItem> items;

    /** One entry of the container directory: a media item of the given length after the image. */
    public static class ContainerItem {
        public String mime;
        public String semantic;
        public int length;
        public int padding;
    }
}
