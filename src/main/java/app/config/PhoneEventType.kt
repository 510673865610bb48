package app.config

/**
 * Phone event carried by a PHONEEVENT message (IniTrigger.param1 of a phone trigger).
 */
enum class PhoneEventType(val value: Int) {
    NONE(0),
    SCREENON(1),
    UNLOCK(2),
    BACKDESKTOP(3),
    ENTERAPP(4),
    CHARGESTART(5),
    CHARGEEND(6),
    QUICKCHARGE(7),
    LOWPOWER(8),
    LEFTTOUCH(9),
    RIGHTTOUCH(10);
}
