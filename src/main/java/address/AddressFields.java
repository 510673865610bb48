/*
 * Holds a fixed list of eight address keys, from longitude and latitude to feature_name, shared
 * through one instance whose getter returns that same array.
 */
package address;

public final class AddressFields {
    public static final AddressFields INSTANCE = new AddressFields();
    private static final String[] ADDRESS_KEYS = new String[]{
            "longitude",
            "latitude",
            "country",
            "country_code",
            "admin_area",
            "locality",
            "sub_locality",
            "feature_name"
    };

    private AddressFields() {
    }

    public String[] getAddressKeys() {
        return ADDRESS_KEYS;
    }
}
