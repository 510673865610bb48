package parcel;

import android.os.Parcelable;

/**
 * This class implements {@link Parcelable} without being a {@code final class}.
 */
public abstract class AbstractParcelable implements Parcelable {
    @Override
    public int describeContents() {
        // Reports no special contents; a subclass that writes file descriptors must override this.
        return 0;
    }
}
